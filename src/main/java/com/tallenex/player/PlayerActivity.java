/*
 * Plays a course episode in a VideoView fed by a local StreamServer, built from the manifest that
 * Api.manifest returns for the intent's token, and sends viewing progress back through
 * Api.progress. onCreate builds the overlay views, then load fetches the manifest on a worker
 * thread and hands it to start on the UI thread. start wires the player listeners, points the
 * video at the local stream and schedules the progress and watermark tasks on the main-thread
 * handler. Switching episodes asks Api.switchEpisode for a new token, and reload clears the
 * playback state before running load again. The shared playlist and currentId are read by
 * neighbor, showEpisodes, offerNext and updatePlaylistRow, which all find the current row by
 * matching its "id".
 */
package com.tallenex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends Activity {

    /**
     * Bound to the main looper, so both repeating tasks run on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private VideoView video;
    private StreamServer server;
    private FrameLayout root;
    private TextView watermark, courseLabel, episodeLabel, percentLabel;
    private Button prevButton, nextButton;

    private String token;
    /**
     * Starts empty so that neighbor and showEpisodes can run before any manifest arrives; an id of
     * 0 anywhere in this class means "no episode".
     */
    private JSONArray playlist = new JSONArray();
    private int currentId = 0;
    /**
     * startPosition, playedFrom and lastPosition all hold seconds, not milliseconds.
     */
    private int startPosition = 0;
    private int playedFrom = 0;
    private int lastPosition = 0;
    /**
     * Set only once the player is prepared; report sends nothing while it is false.
     */
    private boolean started = false;
    private boolean completed = false;
    /**
     * Blocks a second switch request until the first one answers.
     */
    private boolean switching = false;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Runs every 10000 ms from the first post, but report returns at once until playback
            // has started.
            report(false);
            handler.postDelayed(this, 10000);
        }
    };

    private final Runnable watermarkTask = new Runnable() {
        @Override
        public void run() {
            moveWatermark();
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        token = getIntent().getStringExtra("token");
        // Without a token nothing can be fetched, so the activity ends before build; onDestroy
        // then finds video and server null and skips them.
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "نشست پخش معتبر نیست.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        build();
        load();
    }

    private void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        MediaController controls = new MediaController(this);
        controls.setAnchorView(video);
        video.setMediaController(controls);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(Color.parseColor("#CC0B0C12"));
        int pad = dp(12);
        top.setPadding(pad, dp(10), pad, dp(8));

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the space the close button leaves
        // free.
        titleRow.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        courseLabel = new TextView(this);
        courseLabel.setTextColor(Color.parseColor("#A9A5B6"));
        courseLabel.setTextSize(10.5f);
        courseLabel.setText("رژیستور پلیر");
        episodeLabel = new TextView(this);
        episodeLabel.setTextColor(Color.parseColor("#F5F2EC"));
        episodeLabel.setTextSize(14);
        episodeLabel.setTypeface(Typeface.DEFAULT_BOLD);
        episodeLabel.setText("در حال دریافت قسمت…");
        texts.addView(courseLabel);
        texts.addView(episodeLabel);

        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(Color.parseColor("#F5F2EC"));
        close.setTextSize(18);
        close.setGravity(Gravity.CENTER);
        close.setPadding(dp(12), dp(4), dp(12), dp(4));
        close.setOnClickListener(v -> finish());
        titleRow.addView(close);
        top.addView(titleRow);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.topMargin = dp(6);

        percentLabel = new TextView(this);
        percentLabel.setTextColor(Color.parseColor("#FFB79C"));
        percentLabel.setTextSize(10.5f);
        percentLabel.setText("۰٪ دیده‌شده");
        bottom.addView(percentLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        prevButton = episodeButton("قسمت قبل");
        prevButton.setOnClickListener(v -> switchTo(neighbor(-1)));
        bottom.addView(prevButton);
        Button list = episodeButton("فهرست");
        list.setOnClickListener(v -> showEpisodes());
        bottom.addView(list);
        nextButton = episodeButton("قسمت بعد");
        nextButton.setOnClickListener(v -> switchTo(neighbor(1)));
        bottom.addView(nextButton);
        top.addView(bottom, bottomParams);

        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        watermark = new TextView(this);
        watermark.setTextColor(Color.parseColor("#B3FFFFFF"));
        watermark.setTextSize(9);
        watermark.setBackgroundColor(Color.parseColor("#33000000"));
        watermark.setPadding(dp(9), dp(4), dp(9), dp(4));
        // Starting spot only; moveWatermark replaces both margins on each run.
        FrameLayout.LayoutParams watermarkParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        watermarkParams.leftMargin = dp(20);
        watermarkParams.topMargin = dp(110);
        root.addView(watermark, watermarkParams);

        setContentView(root);
    }

    private Button episodeButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(Color.parseColor("#F5F2EC"));
        button.setTextSize(11);
        button.setBackgroundResource(R.drawable.bg_button);
        // TextView's minimum width and View's minimum width are separate limits, so both are
        // cleared to let short labels shrink.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        params.setMarginStart(dp(6));
        button.setLayoutParams(params);
        return button;
    }

    private void load() {
        // The network call runs off the UI thread, and every result comes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject manifest = Api.manifest(token);
                byte[] key = Api.hex(manifest.getString("key"));
                // Stops any earlier server before its reference is replaced, so a repeated load
                // does not leave it running.
                if (server != null) server.stop();
                server = new StreamServer(token, key);
                int port = server.start();
                runOnUiThread(() -> {
                    // A player closed while the manifest was on its way stops the server it no
                    // longer needs, as onDestroy found none to stop.
                    if (isDestroyed()) server.stop();
                    else start(manifest, port);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    // The activity closes on a load error unless playback has already started.
                    if (!started) finish();
                });
            }
        }).start();
    }

    private void start(JSONObject manifest, int port) {
        try {
            JSONObject episode = manifest.getJSONObject("episode");
            currentId = episode.optInt("id", 0);
            // A manifest without a playlist falls back to an empty array, so later loops simply
            // find nothing.
            playlist = manifest.optJSONArray("playlist") == null ? new JSONArray() : manifest.optJSONArray("playlist");

            courseLabel.setText(episode.optString("course", "") + " · " + episode.optString("chapter", ""));
            episodeLabel.setText(episode.optString("title", ""));

            startPosition = manifest.optInt("progress", 0);
            int duration = episode.optInt("duration", 0);
            // A finished episode resumed at its very end starts over
            if (manifest.optBoolean("done", false) && duration > 0 && startPosition >= duration - 5) {
                // Example: done, duration 600 and progress 597 gives 597 >= 595, so playback
                // restarts at 0; progress 590 would resume there.
                startPosition = 0;
            }
            // Both begin at the resume point, so the first report measures the watched range from
            // where playback starts.
            playedFrom = startPosition;
            lastPosition = startPosition;
            completed = manifest.optBoolean("done", false);
            watermark.setText(manifest.optString("watermark", "رژیستور"));
            // Example: watched 150 of 600 seconds gives round(25.0) = 25; more watched than
            // duration caps at 100, and an unknown duration of 0 shows 0.
            paintPercent(duration > 0 ? Math.min(100, Math.round(manifest.optInt("watched", 0) * 100.0f / duration)) : 0);
            paintNeighbors();

            video.setOnPreparedListener(player -> {
                player.setScreenOnWhilePlaying(true);
                // Seconds from the manifest become the milliseconds seekTo expects.
                if (startPosition > 0) video.seekTo(startPosition * 1000);
                video.start();
                started = true;
            });
            video.setOnCompletionListener(player -> {
                completed = true;
                report(true);
                offerNext();
            });
            video.setOnErrorListener((player, what, extra) -> {
                Toast.makeText(this, "پخش این قسمت ممکن نشد.", Toast.LENGTH_LONG).show();
                // Returning true marks the error handled, so the VideoView does not also call the
                // completion listener, which would report the episode as done.
                return true;
            });

            // Decrypted video is served by the local stream server
            video.setVideoPath("http://127.0.0.1:" + port + "/stream");
            video.requestFocus();
            // Clearing before posting keeps a reload from running two copies of each task.
            handler.removeCallbacks(progressTask);
            handler.removeCallbacks(watermarkTask);
            handler.post(progressTask);
            handler.post(watermarkTask);
        } catch (Exception e) {
            Toast.makeText(this, "اطلاعات قسمت کامل نیست.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void paintPercent(int value) {
        // Clamps first, so 130 shows as 100 and -5 as 0.
        percentLabel.setText(fa(Math.max(0, Math.min(100, value))) + "٪ دیده‌شده");
    }

    private void paintNeighbors() {
        // neighbor returns 0 when there is no episode that way, which disables and dims the
        // button.
        prevButton.setEnabled(neighbor(-1) != 0);
        nextButton.setEnabled(neighbor(1) != 0);
        prevButton.setAlpha(neighbor(-1) != 0 ? 1 : 0.4f);
        nextButton.setAlpha(neighbor(1) != 0 ? 1 : 0.4f);
    }

    /**
     * Scans for currentId and returns the id one step in the given direction, or 0 when the
     * current row is missing, the step leaves the list or that row is not an object. Example: ids
     * [4, 7, 9] with current 7 give 4 and 9; with current 9, neighbor(1) gives 0.
     */
    private int neighbor(int direction) {
        if (playlist == null) return 0;
        int index = -1;
        for (int i = 0; i < playlist.length(); i++) {
            JSONObject item = playlist.optJSONObject(i);
            if (item != null && item.optInt("id", 0) == currentId) {
                index = i;
                break;
            }
        }
        if (index < 0) return 0;
        int target = index + direction;
        if (target < 0 || target >= playlist.length()) return 0;
        JSONObject item = playlist.optJSONObject(target);
        return item == null ? 0 : item.optInt("id", 0);
    }

    private void switchTo(int id) {
        if (id == 0 || switching) return;
        switching = true;
        // Sends the last position under the old token before it is replaced.
        report(false);
        String currentToken = token;
        new Thread(() -> {
            try {
                JSONObject next = Api.switchEpisode(currentToken, id);
                // A null reply, an "error" flag or an empty token counts as failure, and the
                // current episode keeps playing.
                if (next == null || next.optBoolean("error", false) || next.optString("token", "").isEmpty()) {
                    runOnUiThread(() -> {
                        // Cleared on the UI thread in every outcome, so switching is possible
                        // again afterwards.
                        switching = false;
                        Toast.makeText(this, next == null ? "جابه‌جایی انجام نشد." : next.optString("error", "جابه‌جایی انجام نشد."), Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                String nextToken = next.getString("token");
                runOnUiThread(() -> {
                    switching = false;
                    reload(nextToken);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    switching = false;
                    Toast.makeText(this, "جابه‌جایی بین قسمت‌ها انجام نشد.", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void reload(String newToken) {
        // Resetting started makes report stay silent until the new episode is prepared; currentId
        // is updated later by start.
        token = newToken;
        started = false;
        completed = false;
        playedFrom = 0;
        lastPosition = 0;
        startPosition = 0;
        handler.removeCallbacks(progressTask);
        handler.removeCallbacks(watermarkTask);
        // Playback stops before the server so the player is not left reading from a stopped
        // stream.
        if (video != null) video.stopPlayback();
        if (server != null) {
            server.stop();
            server = null;
        }
        episodeLabel.setText("در حال دریافت قسمت…");
        load();
    }

    private void showEpisodes() {
        // No dialog is shown for an empty playlist.
        if (playlist == null || playlist.length() == 0) return;
        String[] labels = new String[playlist.length()];
        int selected = -1;
        for (int i = 0; i < playlist.length(); i++) {
            JSONObject item = playlist.optJSONObject(i);
            if (item == null) {
                // Null rows keep a blank label so dialog positions still match playlist indexes
                // when a row is tapped.
                labels[i] = "";
                continue;
            }
            int percent = item.optInt("percent", 0);
            // A completed flag takes precedence over the stored percent.
            String status = item.optBoolean("completed", false) ? "دیده شد" : (percent > 0 ? fa(percent) + "٪ دیده‌شده" : "دیده‌نشده");
            labels[i] = fa(i + 1) + ". " + item.optString("title", "") + " — " + status;
            // Stays -1 when the current episode is not listed, so no row is checked.
            if (item.optInt("id", 0) == currentId) selected = i;
        }
        new AlertDialog.Builder(this)
            .setTitle("قسمت‌های دوره")
            .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                dialog.dismiss();
                JSONObject item = playlist.optJSONObject(which);
                if (item != null) switchTo(item.optInt("id", 0));
            })
            .setNegativeButton("بستن", null)
            .show();
    }

    private void offerNext() {
        // Offered only when a next episode exists; the fallback title is used when that row has no
        // title.
        int next = neighbor(1);
        if (next == 0) return;
        String title = "قسمت بعدی";
        for (int i = 0; i < playlist.length(); i++) {
            JSONObject item = playlist.optJSONObject(i);
            if (item != null && item.optInt("id", 0) == next) {
                title = item.optString("title", title);
                break;
            }
        }
        new AlertDialog.Builder(this)
            .setTitle("پایان قسمت")
            .setMessage("قسمت بعدی: " + title)
            .setPositiveButton("پخش قسمت بعد", (dialog, which) -> switchTo(next))
            .setNegativeButton("ماندن", null)
            .show();
    }

    private void moveWatermark() {
        int width = root.getWidth();
        int height = root.getHeight();
        // Width and height are 0 before the first layout pass, so the move waits for a later run.
        if (width == 0 || height == 0) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) watermark.getLayoutParams();
        // Leaves 30 dp spare beside the watermark and clamps to 0 when it does not fit.
        int freeWidth = Math.max(0, width - watermark.getWidth() - dp(30));
        int freeHeight = Math.max(0, height - watermark.getHeight() - dp(140));
        params.leftMargin = dp(16) + (int)(Math.random() * freeWidth);
        // The top margin stays at least 110 dp below the top bar; the range is floored at 1,
        // giving 0 when there is no room. Example at density 1: height 800 and watermark height 20
        // give freeHeight 640 and a top in [110, 640).
        params.topMargin = dp(110) + (int)(Math.random() * Math.max(1, freeHeight - dp(110)));
        watermark.setLayoutParams(params);
    }

    private void report(boolean finished) {
        if (!started || token == null) return;
        // Milliseconds from the player become whole seconds.
        int current = video.getCurrentPosition() / 1000;
        // A jump of more than 30 seconds is a seek, so the watched range restarts there
        boolean jumped = Math.abs(current - lastPosition) > 30;
        // Example: lastPosition 100 and current 200 is a jump, so from is 198; current 110 keeps
        // from at playedFrom.
        int from = jumped ? Math.max(0, current - 2) : playedFrom;
        String currentToken = token;
        boolean done = finished || completed;
        // Sends 0 when the player does not yet know the duration.
        int duration = video.getDuration() > 0 ? video.getDuration() / 1000 : 0;
        // Updated before the request, so the next jump check compares with this sample even if the
        // request fails.
        lastPosition = current;
        new Thread(() -> {
            JSONObject result = Api.progress(currentToken, current, from, done, duration);
            if (result != null && !result.has("error")) {
                runOnUiThread(() -> {
                    // A reply that arrives after a switch belongs to the old episode and changes
                    // nothing of the new one.
                    if (!currentToken.equals(token)) return;
                    // playedFrom advances only after a successful reply, so a failed report's
                    // range is sent again from its older start.
                    playedFrom = current;
                    if (result.has("episode_percent")) paintPercent(result.optInt("episode_percent", 0));
                    updatePlaylistRow(result);
                });
            }
        }).start();
    }

    /**
     * Copies the server's latest figures into the current playlist row so the episode list shows
     * them without fetching the playlist again.
     */
    private void updatePlaylistRow(JSONObject progress) {
        if (playlist == null) return;
        for (int i = 0; i < playlist.length(); i++) {
            JSONObject item = playlist.optJSONObject(i);
            if (item != null && item.optInt("id", 0) == currentId) {
                try {
                    if (progress.has("episode_percent")) item.put("percent", progress.optInt("episode_percent", 0));
                    if (progress.has("position")) item.put("position", progress.optInt("position", 0));
                    if (progress.has("episode_completed")) item.put("completed", progress.optBoolean("episode_completed", false));
                } catch (Exception ignored) {}
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        // Records the position before pausing, so leaving the screen keeps the resume point.
        report(false);
        if (video != null) video.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removing every task and message stops the self-reposting tasks from running after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (video != null) {
            video.stopPlayback();
            video = null;
        }
        if (server != null) server.stop();
        super.onDestroy();
    }

    /**
     * Replaces each ASCII digit with the table character at the same index and keeps other
     * characters such as '-'; 25 becomes "۲۵".
     */
    private static String fa(int number) {
        StringBuilder output = new StringBuilder();
        for (char c : String.valueOf(number).toCharArray()) {
            if (c >= '0' && c <= '9') output.append("۰۱۲۳۴۵۶۷۸۹".charAt(c - '0'));
            else output.append(c);
        }
        return output.toString();
    }

    /**
     * Truncates toward zero; 12 at density 2.75 gives 33 pixels.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(value * density);
    }
}
