// Stand-in for the LeanCloud SDK (com.avos.avoscloud, not on Maven Central): SaveCallback, null means saved.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
