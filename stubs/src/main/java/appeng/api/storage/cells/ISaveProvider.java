// Stand-in for AE2's ISaveProvider: the drive or device that holds a cell (the mod never calls it).
package appeng.api.storage.cells;

public interface ISaveProvider {
}
