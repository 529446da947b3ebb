// Stand-in for android.arch.lifecycle (support 28's missing dependency), copied from build-recipe's arch-shim.
package android.arch.lifecycle;

/** Build shim: android.arch.lifecycle:viewmodel:1.1.1 is not on Maven Central. */
public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
