/*
 * Shows the proxy login dialog for a host, using the context and fragment manager passed to its
 * constructor rather than its own activity state. The dialog is non-cancelable, so back presses
 * and outside touches don't dismiss it.
 */
package io.vivi.display.proxy;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class ProxyFragmentActivity extends FragmentActivity {
    private final Context context;
    private final FragmentManager fragmentManager;

    public ProxyFragmentActivity(Context context, FragmentManager fragmentManager) {
        super();
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    public final void showProxyLoginDialog(String host) {
        DialogFragment proxyDialogFragment = new ProxyDialogFragment(context, host);
        proxyDialogFragment.setCancelable(false);
        proxyDialogFragment.show(fragmentManager, "ProxyDialogFragment");
    }
}
