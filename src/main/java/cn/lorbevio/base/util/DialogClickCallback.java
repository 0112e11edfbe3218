package cn.lorbevio.base.util;

import cn.lorbevio.base.utils.DialogUtils;

/**
 * A dialog button click: return true to close the dialog.
 */
public interface DialogClickCallback extends DialogUtils.ButtonCallback {
}
