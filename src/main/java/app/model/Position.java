/*
 * Plain holder for one map cell position as two bytes plus a tile id.
 */
package app.model;

public final class Position {
    public byte xCell;
    public byte yCell;
    public short tileId;
}
