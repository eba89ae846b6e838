/*
 * Hands subscriptions to a CompositeDisposable, so that disposing the composite ends them all.
 * Hands dialogs to the BaseSwipeBackActivity that a context leads to.
 */
package proxy.ipc.common.rx

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Ties subscriptions and dialogs to the life of their activity.
 */
object DisposableUtil {

    @JvmStatic
    fun bind(disposable: Disposable, disposables: CompositeDisposable) {
        disposables.add(disposable)
    }

    /**
     * Registers the dialog with the BaseSwipeBackActivity behind the context, which dismisses it
     * on destroy.
     */
    @JvmStatic
    fun bindDialog(context: Context, dialog: Dialog) {
        var c: Context? = context
        // Unwraps ContextWrappers through baseContext until a BaseSwipeBackActivity appears. When
        // the chain ends without one, as it does for the application context, the dialog is not
        // registered anywhere.
        while (c is ContextWrapper && c !is BaseSwipeBackActivity) c = c.baseContext
        (c as? BaseSwipeBackActivity)?.addDialog(dialog)
    }
}
