/*
 * Runs a timed multiple-choice exam for a session token. onCreate builds the whole UI in code,
 * load fetches the questions off the main thread, and begin and render show one question at a
 * time, each with its own countdown. Choices go into the shared answers object and survive moving
 * between questions because render re-reads them, and a timer running out advances the same way
 * the next button does. Leaving the activity pauses the exam behind an overlay and counts a
 * violation. submit sends the answers once, and showResult then fills the result overlay.
 */
package com.tallenex.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamActivity extends Activity{
 private String token;
 private TextView timerText,counter,questionText,violationText;
private ProgressBar timerBar;
private JSONArray questions;
/**
 * Keys are question ids as strings and values are 1-based option numbers. A missing key reads as
 * 0, which render treats as no selection.
 */
private final JSONObject answers=new JSONObject();
/**
 * Position in questions of the question on screen. It stays within 0..length-1 because next
 * submits at the last question instead of incrementing.
 */
private int index=0;
// The index whose countdown is running, so that render restarts it only for a new question.
private int timed=-1;
private CountDownTimer timer;
private LinearLayout optionsBox;
private Button nextButton,prevButton;
/**
 * submitted makes submit run at most once, for example when the last question's timer ends and the
 * finish button is also pressed. Either flag stops onPause from counting violations after the exam
 * is over.
 */
private boolean submitted=false,resultVisible=false;
private View pauseOverlay,resultOverlay;
private int violations=0;
/**
 * While set, ticks and expiry from the countdown do nothing, between onPause and the resume
 * button.
 */
private boolean paused=false;

@Override protected void onCreate(Bundle b){
 super.onCreate(b);
 // FLAG_SECURE blocks screenshots and screen recording of this window.
 getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
 token=getIntent().getStringExtra("token");
 // Without a token neither questions nor submission can be requested, so the activity closes
 // before building any views.
 if(token==null||token.isEmpty()){Toast.makeText(this,"نشست آزمون معتبر نیست.",Toast.LENGTH_LONG).show();finish();return;}
 build();
 load();
}
/**
 * The overlays are created after setContentView and attached to the decor view, so they are drawn
 * above the exam content. They stay hidden until shown.
 */
private void build(){
LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Color.parseColor("#08080C"));
LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.HORIZONTAL);top.setGravity(Gravity.CENTER_VERTICAL);top.setBackgroundColor(Color.parseColor("#14141C"));top.setPadding(dp(16),dp(14),dp(16),dp(14));
LinearLayout left=new LinearLayout(this);left.setOrientation(LinearLayout.VERTICAL);
TextView tag=tv("آزمون پایانی","#A9A5B6",10);TextView title=tv("آزمون پایانی","#F3F1EC",14);title.setId(R.id.examCourse);left.addView(tag);left.addView(title);top.addView(left,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
counter=tv("","#A9A5B6",11);top.addView(counter);
timerText=tv("","#F0D6A0",16);timerText.setGravity(Gravity.CENTER);timerText.setBackgroundResource(R.drawable.bg_timer_ring);LinearLayout.LayoutParams timerLp=new LinearLayout.LayoutParams(dp(56),dp(56));timerLp.leftMargin=dp(14);top.addView(timerText,timerLp);
root.addView(top,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
// The max of 60 only holds until startTimer resets it to the current question's seconds.
timerBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);timerBar.setMax(60);root.addView(timerBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(4)));
ScrollView scroll=new ScrollView(this);LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);LinearLayout question=new LinearLayout(this);question.setOrientation(LinearLayout.VERTICAL);question.setPadding(dp(20),dp(20),dp(20),dp(20));
questionText=tv("","#F3F1EC",18);questionText.setLineSpacing(dp(6),1f);LinearLayout.LayoutParams qp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);qp.bottomMargin=dp(18);question.addView(questionText,qp);
optionsBox=new LinearLayout(this);optionsBox.setOrientation(LinearLayout.VERTICAL);question.addView(optionsBox);scroll.addView(question);root.addView(scroll,sp);
LinearLayout bottom=new LinearLayout(this);bottom.setOrientation(LinearLayout.HORIZONTAL);bottom.setGravity(Gravity.CENTER_VERTICAL);bottom.setPadding(dp(16),dp(14),dp(16),dp(14));
prevButton=button("سوال قبل",false);prevButton.setOnClickListener(v->previous());bottom.addView(prevButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48)));
View spacer=new View(this);bottom.addView(spacer,new LinearLayout.LayoutParams(0,1,1));
nextButton=button("سوال بعد",true);nextButton.setOnClickListener(v->next());bottom.addView(nextButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48)));
root.addView(bottom,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
setContentView(root);
// Resuming restarts the countdown from the current question's full time, not from the time left
// when the exam was paused.
pauseOverlay=overlay("امتحان متوقف شد","از برنامه خارج شده‌اید یا پنجرهٔ دیگری باز کرده‌اید. برای ادامهٔ امتحان به همین برنامه برگردید. تکرار این کار باعث پایان‌دادن خودکار امتحان می‌شود.","ادامهٔ امتحان",v->{paused=false;pauseOverlay.setVisibility(View.GONE);startTimer(currentSeconds());},true);
// After opening the external page, finishAffinity closes this task's activities.
resultOverlay=overlay("نتیجهٔ آزمون","","پایان و بستن برنامه",v->{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://app.academy.example/#academy-certificates")));finishAffinity();},false);
}
// Full-screen panel on the decor view: a warning (pause) panel or the result panel.
private View overlay(String heading,String text,String action,View.OnClickListener click,boolean warning){LinearLayout o=new LinearLayout(this);o.setOrientation(LinearLayout.VERTICAL);o.setGravity(Gravity.CENTER);o.setBackgroundColor(Color.parseColor(warning?"#EE05050A":"#F205050A"));o.setPadding(dp(30),dp(30),dp(30),dp(30));o.setVisibility(View.GONE);TextView icon=tv(warning?"!":"✓",warning?"#FF8A94":"#8EE0BB",30);icon.setGravity(Gravity.CENTER);icon.setBackgroundResource(warning?R.drawable.bg_warn_circle:R.drawable.bg_success_circle);o.addView(icon,new LinearLayout.LayoutParams(dp(64),dp(64)));TextView h=tv(heading,"#F3F1EC",20);h.setGravity(Gravity.CENTER);LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);hp.topMargin=dp(16);o.addView(h,hp);if(!warning)h.setId(R.id.resultTitle);if(!warning){TextView score=tv("۲۰","#F0D6A0",52);score.setId(R.id.resultScore);score.setGravity(Gravity.CENTER);o.addView(score);}TextView message=tv(text,"#A9A5B6",12);message.setGravity(Gravity.CENTER);message.setLineSpacing(dp(6),1f);LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);mp.topMargin=dp(10);o.addView(message,mp);if(warning){violationText=message;violationText.setId(R.id.violationText);violationText.setTextColor(Color.parseColor("#FFB3BA"));}else message.setId(R.id.resultText);Button actionButton=button(action,true);actionButton.setTextSize(13);actionButton.setOnClickListener(click);LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(50));bp.topMargin=dp(18);o.addView(actionButton,bp);if(warning)actionButton.setId(R.id.resumeButton);else actionButton.setId(R.id.finishButton);((FrameLayout)getWindow().getDecorView()).addView(o,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));return o;}
/**
 * The request runs on a worker thread, and both outcomes are posted back with runOnUiThread
 * because views may only be touched there. On failure the exception message is shown and the
 * activity ends.
 */
private void load(){new Thread(()->{try{JSONObject r=Api.questions(token);runOnUiThread(()->begin(r));}catch(Exception e){runOnUiThread(()->{Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();finish();});}}).start();}
/**
 * A missing or empty questions array ends the activity. Otherwise the question at index 0 is
 * rendered.
 */
private void begin(JSONObject r){questions=r.optJSONArray("questions");((TextView)findViewById(R.id.examCourse)).setText(r.optString("course","آزمون پایانی"));if(questions==null||questions.length()==0){Toast.makeText(this,"سوالی برای این آزمون ثبت نشده است.",Toast.LENGTH_LONG).show();finish();return;}render();}
private JSONObject currentQuestion(){return questions==null?null:questions.optJSONObject(index);}
/**
 * Each question may carry its own "seconds" value, and 60 is used when that field or the question
 * itself is missing.
 */
private int currentSeconds(){JSONObject question=currentQuestion();return question==null?60:question.optInt("seconds",60);}
/**
 * Option buttons are rebuilt from scratch on every call, and a tap calls render again so the
 * highlight follows answers. For example, tapping the third option stores 3 under the id, and the
 * rebuilt button with i=2 matches selected==i+1 and gets option_selected. render starts the
 * countdown only when the question on screen changes, so choosing an option leaves it running.
 */
private void render(){JSONObject question=currentQuestion();if(question==null)return;counter.setText(toFa(index+1)+" از "+toFa(questions.length()));questionText.setText(question.optString("text",""));optionsBox.removeAllViews();JSONArray options=question.optJSONArray("options");int selected=answers.optInt(String.valueOf(question.optInt("id")),0);String[] labels={"۱","۲","۳","۴"};for(int i=0;i<(options==null?0:options.length());i++){Button option=new Button(this);option.setText(labels[i]+"   "+options.optString(i));option.setTextSize(15);option.setAllCaps(false);option.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);option.setPadding(dp(18),dp(14),dp(18),dp(14));boolean active=selected==i+1;option.setBackgroundResource(active?R.drawable.option_selected:R.drawable.option_normal);option.setTextColor(Color.parseColor(active?"#1B0C06":"#F3F1EC"));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.bottomMargin=dp(12);final int choice=i+1;option.setOnClickListener(v->{try{answers.put(String.valueOf(question.optInt("id")),choice);}catch(Exception ignored){}render();});optionsBox.addView(option,p);}prevButton.setEnabled(index>0);prevButton.setAlpha(index>0?1:.4f);nextButton.setText(index==questions.length()-1?"پایان آزمون":"سوال بعد");if(timed!=index){timed=index;startTimer(currentSeconds());}}
/**
 * The running timer is cancelled first so that only one counts down at a time. Remaining time is
 * rounded up, so 9400 ms left shows 10, and the digits turn red at 10 or fewer. On expiry the
 * timer calls next, so expiry on the last question submits.
 */
private void startTimer(int seconds){if(timer!=null)timer.cancel();timerBar.setMax(seconds);timerBar.setProgress(seconds);timerText.setText(toFa(seconds));timerText.setTextColor(Color.parseColor("#F0D6A0"));timer=new CountDownTimer(seconds*1000L,1000){public void onTick(long ms){if(paused)return;int s=(int)Math.ceil(ms/1000.0);timerBar.setProgress(s);timerText.setText(toFa(s));timerText.setTextColor(Color.parseColor(s<=10?"#FF8A94":"#F0D6A0"));}public void onFinish(){if(!paused)next();}}.start();}
/**
 * At the last question, next submits with auto=false instead of advancing.
 */
private void next(){if(questions==null)return;if(index>=questions.length()-1){submit(false);return;}index++;render();}
private void previous(){if(index>0){index--;render();}}
/**
 * The flag is set and the timer is cancelled before the network call, so neither a tick nor a
 * second tap can start another submission while waiting. auto only changes the wording of the
 * result message.
 */
private void submit(boolean auto){if(submitted)return;submitted=true;if(timer!=null)timer.cancel();pauseOverlay.setVisibility(View.GONE);new Thread(()->{try{JSONObject result=Api.submit(token,answers);runOnUiThread(()->showResult(result,auto));}catch(Exception e){runOnUiThread(()->{Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();finish();});}}).start();}
/**
 * The score goes through Math.round, so 17.5 shows as 18. A missing score shows 0, and a missing
 * passed field counts as a fail.
 */
private void showResult(JSONObject r,boolean auto){resultVisible=true;resultOverlay.setVisibility(View.VISIBLE);boolean passed=r.optBoolean("passed",false);((TextView)findViewById(R.id.resultTitle)).setText(passed?"آزمون را با موفقیت گذراندید":"نمرهٔ قبولی به دست نیامد");((TextView)findViewById(R.id.resultScore)).setText(toFa((int)Math.round(r.optDouble("score",0))));String message=passed?"مدرک پایان دورهٔ شما صادر شد و در پنل کاربری، بخش «گواهی‌های پایان دوره» قابل مشاهده، چاپ و ذخیره است.":"می‌توانید از پنل کاربری دوباره در آزمون شرکت کنید. برای قبولی به نمرهٔ حدنصاب نیاز دارید.";if(auto)message="به دلیل خروج مکرر از برنامه، آزمون به‌صورت خودکار پایان یافت. "+message;((TextView)findViewById(R.id.resultText)).setText(message);}
// Leaving the app during the exam counts as a violation; the fifth one submits automatically.
@Override protected void onPause(){super.onPause();if(!submitted&&!resultVisible){if(timer!=null)timer.cancel();paused=true;violations++;violationText.setText("تعداد هشدارها: "+toFa(violations));pauseOverlay.setVisibility(View.VISIBLE);if(violations>=5)submit(true);}}
/**
 * Cancelling here keeps a pending onFinish from calling next after the activity is destroyed.
 */
@Override protected void onDestroy(){if(timer!=null)timer.cancel();super.onDestroy();}
/**
 * The size is passed to setTextSize, which treats it as sp.
 */
private TextView tv(String s,String c,int sp){TextView t=new TextView(this);t.setText(s);t.setTextColor(Color.parseColor(c));t.setTextSize(sp);return t;}
/**
 * Primary buttons get dark text on the primary background, and secondary buttons get light text on
 * the plain button background.
 */
private Button button(String s,boolean primary){Button b=new Button(this);b.setText(s);b.setTextColor(Color.parseColor(primary?"#1B0C06":"#F3F1EC"));b.setTextSize(12);b.setBackgroundResource(primary?R.drawable.bg_button_primary:R.drawable.bg_button);return b;}
// Renders the number with Persian digits.
private String toFa(int number){StringBuilder s=new StringBuilder();for(char c:String.valueOf(number).toCharArray())s.append("۰۱۲۳۴۵۶۷۸۹".charAt(Math.max(0,Math.min(9,c-'0'))));return s.toString();}
/**
 * Converts dp to pixels by multiplying by the screen density and truncating. At density 2.0,
 * dp(16) gives 32; at 1.5, dp(5) gives 7.5, which truncates to 7.
 */
private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);}
}
