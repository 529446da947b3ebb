// Stand-in for android.arch.lifecycle (support 28's missing dependency), copied from build-recipe's arch-shim.
package android.arch.lifecycle;

import java.util.HashMap;

/** Build shim: android.arch.lifecycle:viewmodel:1.1.1 is not on Maven Central. */
public class ViewModelStore {
    private final HashMap<String, ViewModel> map = new HashMap<>();

    final void put(String key, ViewModel viewModel) {
        ViewModel old = map.put(key, viewModel);
        if (old != null) {
            old.onCleared();
        }
    }

    final ViewModel get(String key) {
        return map.get(key);
    }

    public final void clear() {
        for (ViewModel vm : map.values()) {
            vm.onCleared();
        }
        map.clear();
    }
}
