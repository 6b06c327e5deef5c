/*
 * Shows a dialog that asks for a proxy username and password, and saves them together with a host
 * supplied when the fragment is built. The host travels in the fragment's argument bundle, so a
 * copy re-created through the no-argument constructor still finds it. onCreateDialog reads the
 * host and context back. A text watcher on both fields enables the set button only while both hold
 * non-blank text. A click saves through ProxyConfig, which restarts the app.
 */
package io.vivi.display.proxy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import io.vivi.display.R;

public class ProxyDialogFragment extends DialogFragment {
    /**
     * The same bundle key writes the host in the constructor and reads it in onCreateDialog.
     */
    private static final String HOST_KEY = "host";

    /**
     * Filled in onCreateDialog and read later by the set button's click handler.
     */
    private Context context;
    private ViewGroup container;
    private String host;

    // Used by the framework to re-create the dialog, for instance after a rotation.
    public ProxyDialogFragment() {
        super();
    }

    /**
     * Stores host in the argument bundle rather than a field, because the framework keeps
     * arguments when it re-creates the fragment.
     */
    public ProxyDialogFragment(Context context, String host) {
        super();
        Bundle arguments = new Bundle();
        arguments.putString(HOST_KEY, host);
        setArguments(arguments);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstance) {
        context = requireContext();
        // requireArguments throws when no bundle was set, as when the no-argument constructor is
        // used directly rather than by the framework.
        host = requireArguments().getString(HOST_KEY);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogContent = inflater.inflate(R.layout.proxy_dialog, container);

        builder.setTitle("Proxy Details Required");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(dialogContent);

        Button setButton = dialogContent.findViewById(R.id.setButton);
        EditText usernameField = dialogContent.findViewById(R.id.username);
        EditText passwordField = dialogContent.findViewById(R.id.password);

        // Starts disabled, and only an edit to either field runs the watcher that can enable it.
        setButton.setEnabled(false);
        setButton.setOnClickListener(v -> {
            // Values are trimmed on save, which matches the blank check in the watcher; the host
            // comes from the fragment's arguments, not from a field.
            ProxyConfig.setProxyDetails(context, usernameField.getText().toString().trim(), passwordField.getText().toString().trim(), host);
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String username  = usernameField.getText().toString();
                String password  = passwordField.getText().toString();

                // Example: a username of three spaces passes the empty check but trims to an empty
                // string, so the button stays disabled.
                boolean valid = !username.isEmpty() && !password.isEmpty();
                valid = valid && !username.trim().isEmpty() && !password.trim().isEmpty();

                setButton.setEnabled(valid);
            }
        };

        // One watcher serves both fields, because it reads both fields' text itself and ignores
        // the Editable it is given.
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        // The set button is part of the custom view, not an AlertDialog button, so clicking it
        // does not dismiss the dialog by itself.
        return builder.create();
    }
}
