/*
 * A home-screen promotion link: it inflates a small icon-and-text row, picks one of three pitches
 * at random and, on tap, shows a confirmation dialog. initViews runs from every constructor and
 * keeps the inflated children in ChildViews for the random pick and the click wiring. Accepting
 * the dialog closes it and opens a store page chosen by the country code from CountryManager.
 * Refusing only closes it.
 */
package world.letsgo.booster.android.pages.home.widgets

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import proxy.ipc.data.CountryManager
import com.valtavo.app.base.util.LogRecorder
import proxy.ipc.common.rx.DisposableUtil
import proxy.ipc.util.CustomerServiceHelper

import world.letsgo.booster.android.free.R

/**
 * 首页付费的txt
 */
class LetsProLinkView : LinearLayout, View.OnClickListener {
    var childViews: ChildViews? = null

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    fun initViews(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The row is inflated without a parent, so its root gets explicit WRAP_CONTENT layout
        // params before being added to this layout.
        val view = inflater.inflate(R.layout.layout_lets_pro_link, null)

        // 获取子视图
        val layout = view.findViewById<LinearLayout>(R.id.layout_lets_pro_link)
        val imageView = view.findViewById<ImageView>(R.id.iv_lets_pro_link)
        val textView = view.findViewById<TextView>(R.id.tv_lets_pro_link)

        // ChildViews takes non-null views, so the layout must contain all three ids. A missing one
        // fails here rather than at first use.
        childViews = ChildViews(layout, imageView, textView)

        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        addView(view)

        childViews?.layoutLetsProLink?.setOnClickListener(this)

        // 生成一个1到3之间的随机数
        val randomEnhance = (1..3).random()
        // Each new instance picks again, so the pitch can differ every time the view is created.
        // The else branch covers the value 3.
        when (randomEnhance) {
            1 -> {
                childViews?.ivLetsProLink?.setImageResource(R.drawable.lets_pro_link_no_ad)
                childViews?.tvLetsProLink?.setText(R.string.lets_pro_link_no_ad)
            }

            2 -> {
                childViews?.ivLetsProLink?.setImageResource(R.drawable.lets_pro_link_no_limit)
                childViews?.tvLetsProLink?.setText(R.string.lets_pro_link_no_limit)
            }

            else -> {
                childViews?.ivLetsProLink?.setImageResource(R.drawable.lets_pro_link_no_offline)
                childViews?.tvLetsProLink?.setText(R.string.lets_pro_link_no_offline)
            }
        }
    }

    private fun dismissDialog(dialog: Dialog, v: View?) {
        dialog.dismiss()
    }

    private fun openStoreLink(dialog: Dialog, v: View?) {
        dialog.dismiss()
        // The comparison ignores case, so both "CN" and "cn" take the direct store branch.
        if (CountryManager.instance().countryCode().equals("cn", true)) {
            val context = dialog.context
            val uri = Uri.parse(dialog.context.getString(R.string.STORE_LINK_PRO_FOR_MAIN_BOTTOM_BANNER_CN))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The view intent starts only when some activity can handle it; otherwise the tap just
            // closes the dialog. A launch failure is logged and not thrown.
            if (intent.resolveActivity(context.packageManager) != null) {
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    LogRecorder.log("startActivity Unexpected Exception caught: $e")
                }
            }
        } else {
            // Every other country opens the non-CN store link through CustomerServiceHelper.
            CustomerServiceHelper.openLink(dialog.context, dialog.context.getString(R.string.STORE_LINK_PRO_FOR_MAIN_BOTTOM_BANNER))
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layout_lets_pro_link -> {
                // 创建一个 dialog
                val dialog = Dialog(context)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_common_tip)

                // 设置 dialog 属性
                dialog.setCancelable(false)
                // Back presses and outside taps cannot close the dialog, so it ends only through
                // one of its two buttons.
                dialog.setCanceledOnTouchOutside(false)
                // A transparent window background removes the default dialog frame behind the
                // layout.
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                // 获取 dialog 中的视图元素
                val title = dialog.findViewById<TextView>(R.id.title)
                // dialog_common_tip must contain views with the title and content ids, since a
                // null lookup fails at setText.
                val content = dialog.findViewById<TextView>(R.id.content)
                // Like title and content, the two button ids must exist in dialog_common_tip, or
                // setText fails.
                val leftBtn = dialog.findViewById<TextView>(R.id.left_btn)
                val rightBtn = dialog.findViewById<TextView>(R.id.right_btn)

                // 设置 dialog 中的文本内容
                title.setText(R.string.lets_pro_link_dialog_title)
                content.setText(R.string.lets_pro_link_dialog_content)
                leftBtn.setText(R.string.lets_pro_link_dialog_button_refuse)
                rightBtn.setText(R.string.lets_pro_link_dialog_button_accept)

                // 设置点击事件
                leftBtn.setOnClickListener { view -> dismissDialog(dialog, view) }
                rightBtn.setOnClickListener { view -> openStoreLink(dialog, view) }

                // 显示 dialog
                DisposableUtil.bindDialog(dialog.context, dialog)
                dialog.show()
            }
        }
    }

    /**
     * Holds the three inflated children so later code reaches them without repeated lookups.
     */
    data class ChildViews(val layoutLetsProLink: LinearLayout, val ivLetsProLink: ImageView, val tvLetsProLink: TextView)
}
