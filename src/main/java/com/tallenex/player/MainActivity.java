/*
 * Builds the launcher screen entirely in code and hands incoming links to the playback or exam
 * screens. onCreate stacks a logo, title, version label, info text, two buttons and a footer in
 * one centered vertical layout. It then passes the launching intent to route and schedules an
 * automatic update check. onNewIntent sends later intents through the same route, which opens
 * ExamActivity or PlayerActivity and closes this screen when a link carries a token.
 */
package com.tallenex.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
  @Override protected void onCreate(Bundle b){super.onCreate(b);LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.VERTICAL);r.setGravity(Gravity.CENTER);r.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF0C0E15,0xFF08080C,0xFF141018}));int p=dp(28);r.setPadding(p,p,p,p);
    ImageView logo=new ImageView(this);logo.setImageResource(R.mipmap.ic_launcher);r.addView(logo,new LinearLayout.LayoutParams(dp(96),dp(96)));
    TextView t=new TextView(this);t.setText("\u0646\u0645\u0648\u0646\u0647 \u067e\u0644\u06cc\u0631");t.setTextColor(Color.parseColor("#F5F2EC"));t.setTextSize(25);t.setGravity(Gravity.CENTER);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);tp.topMargin=dp(20);r.addView(t,tp);
    TextView ver=new TextView(this);ver.setText("\u0646\u0633\u062e\u0647\u0654 "+UpdateManager.versionName(this));ver.setTextColor(Color.parseColor("#8C899A"));ver.setTextSize(11);ver.setGravity(Gravity.CENTER);LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);vp.topMargin=dp(6);r.addView(ver,vp);
    // Full width lets this long text wrap inside the root padding; line spacing adds dp(6) extra
    // with a multiplier of 1.
    TextView s=new TextView(this);s.setText("\u0628\u0631\u0627\u06cc \u067e\u062e\u0634\u060c \u0627\u0632 \u0633\u0627\u06cc\u062a \u0646\u0645\u0648\u0646\u0647 \u0631\u0648\u06cc \u00ab\u0646\u0645\u0627\u06cc\u0634 \u0642\u0633\u0645\u062a\u00bb \u0628\u0632\u0646\u06cc\u062f. \u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f\u060c \u0627\u0632 \u0647\u0645\u0627\u0646\u200c\u062c\u0627 \u06a9\u0647 \u0631\u0647\u0627 \u06a9\u0631\u062f\u0647\u200c\u0627\u06cc\u062f \u0627\u062f\u0627\u0645\u0647 \u0645\u06cc\u200c\u062f\u0647\u062f \u0648 \u0628\u06cc\u0646 \u0642\u0633\u0645\u062a\u200c\u0647\u0627 \u062c\u0627\u0628\u0647\u200c\u062c\u0627 \u0645\u06cc\u200c\u0634\u0648\u06cc\u062f.");s.setTextColor(Color.parseColor("#A9A5B6"));s.setTextSize(13);s.setGravity(Gravity.CENTER);s.setLineSpacing(dp(6),1);LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);sp.topMargin=dp(16);r.addView(s,sp);
    Button web=new Button(this);web.setText("\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062f\u0648\u0631\u0647\u200c\u0647\u0627\u06cc \u0645\u0646");web.setTextColor(Color.parseColor("#1B0C06"));web.setTextSize(14);web.setBackgroundResource(R.drawable.bg_button_primary);
    LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(52));wp.topMargin=dp(26);
    // The URL goes out as an ACTION_VIEW intent, so whichever installed app handles web links
    // opens it, not this app.
    web.setOnClickListener(v->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://academy.example/#academy-courses"))));
    r.addView(web,wp);
    // The manual check passes false, while the automatic check scheduled at the end of onCreate
    // passes true; that flag is the only difference between the two calls.
    Button upd=new Button(this);upd.setText("\u0628\u0631\u0631\u0633\u06cc \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc");upd.setTextColor(Color.parseColor("#F5F2EC"));upd.setTextSize(13);upd.setBackgroundResource(R.drawable.bg_button);LinearLayout.LayoutParams up2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48));up2.topMargin=dp(10);upd.setOnClickListener(v->UpdateManager.check(this,false));r.addView(upd,up2);
    // route runs after setContentView, so a tokenless launch keeps this screen. The update check
    // is posted on the root view's queue to run 1200 ms later rather than during onCreate.
    TextView h=new TextView(this);h.setText("\u067e\u062e\u0634 \u0641\u0642\u0637 \u062f\u0627\u062e\u0644 \u0647\u0645\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0646\u062c\u0627\u0645 \u0645\u06cc\u200c\u0634\u0648\u062f\u061b \u0627\u0633\u06a9\u0631\u06cc\u0646\u200c\u0634\u0627\u062a \u0648 \u0636\u0628\u0637 \u0635\u0641\u062d\u0647 \u0645\u0633\u062f\u0648\u062f \u0627\u0633\u062a.");h.setTextColor(Color.parseColor("#7D788C"));h.setTextSize(11);h.setGravity(Gravity.CENTER);LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);hp.topMargin=dp(22);r.addView(h,hp);setContentView(r);route(getIntent());r.postDelayed(()->UpdateManager.check(this,true),1200);}
  /**
   * setIntent makes later getIntent calls return this newest intent rather than the one that first
   * created the activity.
   */
  @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);route(i);} 
  private void route(Intent i){if(i==null||i.getData()==null)return;Uri u=i.getData();if(!"rejistorplayer".equals(u.getScheme()))return;String t=u.getQueryParameter("token");if(t==null||t.isEmpty())return;String h=u.getHost()==null?"":u.getHost();Intent it=new Intent(this,"exam".equals(h)?ExamActivity.class:PlayerActivity.class);it.putExtra("token",t);startActivity(it);finish();}
  /**
   * The cast truncates: 96 at density 2.75 gives 264.
   */
  private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);} }
