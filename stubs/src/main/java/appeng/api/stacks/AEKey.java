// Stand-in for AE2's AEKey: the identity of something an ME network can store.
package appeng.api.stacks;

public abstract class AEKey {
}
