// Stand-in for Google Play services' completion callback: the real library isn't available here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
