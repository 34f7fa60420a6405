// Stand-in for AE2's CellState: how full a storage cell shows itself.
package appeng.api.storage.cells;

public enum CellState {
    EMPTY, NOT_EMPTY
}
