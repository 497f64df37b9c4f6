package com.ontbee.legacyforks.cn.pedant.SweetAlert;

import android.content.Context;

/**
 * Stand-in for the com.ontbee.legacyforks repackaging of SweetAlertDialog, which no registry
 * here serves: it hands on to cn.pedant.sweetalert:library and adds only the listener type that
 * takes this class.
 */
public class SweetAlertDialog extends cn.pedant.SweetAlert.SweetAlertDialog {

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context, alertType);
    }

    public SweetAlertDialog setConfirmClickListener(final OnSweetClickListener listener) {
        super.setConfirmClickListener(new cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(cn.pedant.SweetAlert.SweetAlertDialog dialog) {
                listener.onClick(SweetAlertDialog.this);
            }
        });
        return this;
    }
}
