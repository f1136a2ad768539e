/*
 * Runs the program's main on the sample data file and passes if it returns without throwing.
 */
package net.telvania.main;

class MainTest {

    // Test here is the program's start; JUnit's annotation is named in full.
    @org.junit.jupiter.api.Test
    void mainRunsLookupsOnSample() {
        Test.main(new String[] {"stubs/sample.dat"});
    }
}
