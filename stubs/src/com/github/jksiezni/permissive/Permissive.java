/*
 * Checks each permission with ContextCompat, needs a FragmentActivity, and asks through a
 * fragment's onCreate with request code 1; the fragment removes itself on the answer and calls the
 * listener only when a permission was refused and a listener is set.
 */
package com.github.jksiezni.permissive;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Permissive (no registry here serves it), with the members the app calls: a
 * Request finds the permissions not granted, asks for them through a headless support fragment
 * and tells its listener those that stay refused.
 */
public class Permissive {

    private static final String FRAGMENT_TAG = "permissive-request";

    public static class Request {
        private final String[] mPermissions;
        private PermissionsRefusedListener mRefusedListener;

        public Request(String... permissions) {
            mPermissions = permissions;
        }

        public Request whenPermissionsRefused(PermissionsRefusedListener listener) {
            mRefusedListener = listener;
            return this;
        }

        public void execute(Activity activity) {
            List<String> missing = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            // One request at a time: a request still waiting for its answer is not asked again.
            if (missing.isEmpty() || fragmentManager.findFragmentByTag(FRAGMENT_TAG) != null) return;
            RequestFragment fragment = new RequestFragment();
            fragment.mPermissions = missing.toArray(new String[0]);
            fragment.mRefusedListener = mRefusedListener;
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
    }

    public static class RequestFragment extends Fragment {
        private String[] mPermissions;
        private PermissionsRefusedListener mRefusedListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(mPermissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            List<String> refused = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) refused.add(permissions[i]);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!refused.isEmpty() && mRefusedListener != null) {
                mRefusedListener.onPermissionsRefused(refused.toArray(new String[0]));
            }
        }
    }
}
