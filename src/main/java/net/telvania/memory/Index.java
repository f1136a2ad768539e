/*
 * One index entry: record position, numeric IP and description offset.
 */
package net.telvania.memory;

public class Index {
    long index;
    long ip;
    long descLoc;
}
