/*
 * Each parsed header chunk reports its chunk type as an int.
 */
package avi;

/**
 * A parsed AVI header chunk, identified by its little-endian fourCC type.
 */
interface AviHeader {
    int getType();
}
