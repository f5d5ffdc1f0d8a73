package app.listeners;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A screen part with one view that a HideOnAnimationEndListener hides once its animation ends.
 */
public class HostScreen extends Fragment {

    /**
     * The view the listener hides once its animation ends. It is assigned from outside, not looked
     * up by id.
     */
    public View animatedView;
}
