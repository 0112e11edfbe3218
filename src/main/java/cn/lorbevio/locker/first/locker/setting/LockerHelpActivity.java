/*
 * Shows a help page: onCreate sets the layout, and initViews sets the title and wires the call
 * button, the copy button and the page itself to listeners that are given this activity.
 * copyToClipboard is a static helper that puts trimmed text on the system clipboard.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

public class LockerHelpActivity extends BaseActivity {

	private TextView weixinText;
	private View copyButton, callButton;
	private View helpPage;
	
	/**
	 * 复制文本到剪贴板
	 */
	public static void copyToClipboard(String text, Context context) {
		// Uses the android.content ClipboardManager's setText. text must not be null, because
		// trim() is called on it.
		ClipboardManager clipboard = (ClipboardManager)
				context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text.trim());
	}

	/**
	 * Must run after setContentView, because findViewById needs the inflated layout.
	 */
	public void initViews() {
		setTitle(getString(R.string.help_title));
		weixinText = (TextView) findViewById(R.id.weixin_text);
		helpPage = findViewById(R.id.help_page);
		callButton = findViewById(R.id.call_bt);
		copyButton = findViewById(R.id.copy_bt);
		callButton.setOnClickListener(new CallClickListener(this));
		copyButton.setOnClickListener(new CopyClickListener(this));
		helpPage.setOnClickListener(new HelpPageClickListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locker_help);

		initViews();
	}

}
