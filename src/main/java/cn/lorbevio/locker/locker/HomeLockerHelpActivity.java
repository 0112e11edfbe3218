/*
 * Shows the lock help screen. initViews finds the help page, the call button and the copy button,
 * and gives each a listener built with this activity. copyToClipboard is a static helper that puts
 * trimmed text on the system clipboard.
 */
package cn.lorbevio.locker.locker;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

public class HomeLockerHelpActivity extends BaseActivity {

    private TextView weixinText;
    private View helpPage;
    private View callButton;
    private View copyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_help);
        // Views are looked up only after setContentView, because findViewById needs the inflated
        // layout.
        initViews();

    }

    public void initViews(){
        setTitle(getString(R.string.help_title));
        weixinText = (TextView)findViewById(R.id.weixin_text);
        helpPage = findViewById(R.id.help_page);
        callButton = findViewById(R.id.call_bt);
        copyButton = findViewById(R.id.copy_bt);
        callButton.setOnClickListener(new CallClickListener(this));
        copyButton.setOnClickListener(new CopyClickListener(this));
        helpPage.setOnClickListener(new HelpPageClickListener(this));
    }

    /**
     * 将指定的文本拷贝到剪贴板
     */
    public static void copyToClipboard( String content, Context context){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is trimmed before copying, so content must not be null.
        clipboard.setText(content.trim());
    }
}
