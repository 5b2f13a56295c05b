/*
 * Single-method factory that builds an m instance for a given ViewGroup container.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.fragment.app.m;

public interface FragmentFactory {
    m createFragment(ViewGroup container);
}
