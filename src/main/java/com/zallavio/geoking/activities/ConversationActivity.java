/*
 * Shows the chat with one other user and lets the player send messages to them. The partner's id
 * comes from the launching intent. Every resume posts that id to the conversation endpoint,
 * rebuilds the message list from the JSON reply and redraws the list view scrolled to its last
 * row. The keyboard's send action posts the typed text and, on success, refetches the whole
 * conversation and clears the input. Music starts in onStart and stops in onStop unless back was
 * pressed, which sets the application-wide keep-music flag that onStop then resets.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.geoking.R;
import com.zallavio.geoking.adapters.ConversationAdapter;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.models.ConversationItem;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationActivity extends ActionBarActivity {

    /**
     * Id of the other participant, left at 0 when the intent has no user_id. It is sent as
     * parameter u with both requests and decides which messages count as the player's own.
     */
    private long userId;
    /**
     * Rows behind the adapter: created on the first fetch, then cleared and refilled in place, so
     * the list handed to the adapter is always the one being filled.
     */
    private ArrayList<ConversationItem> conversationItems;
    private ConversationAdapter conversationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_view);

        Bundle conversationBundle = this.getIntent().getExtras();
        if (conversationBundle.containsKey("user_id")) {
            // Going through toString accepts any extra whose text is a number, such as a Long 42
            // or the String "42".
            userId = Long.parseLong(conversationBundle.get("user_id").toString());
        }

        GeoKing geoKing = (GeoKing) getApplicationContext();
        geoKing.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.CHAT_TITLE));

        ((EditText)findViewById(R.id.conversation_editTextMessage)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The scroll waits half a second on a worker thread so the UI thread is not
                // blocked; the scroll itself is posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) { }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ListView listView = (ListView)findViewById(R.id.conversation_listView);
                                // The adapter exists only after the first refreshListView call, so
                                // focus before any fetch scrolls nothing.
                                if (conversationAdapter != null) {
                                    listView.setSelection(conversationAdapter.getCount() - 1);
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        ((EditText)findViewById(R.id.conversation_editTextMessage)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action is consumed; returning false for any other action leaves it
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Setting the flag makes this activity's onStop skip stopping the music while navigating
        // back.
        GeoKing.keepMusicGoing = true;
        super.onBackPressed();
    }

    private void sendMessage() {
        InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((RelativeLayout)findViewById(R.id.rootLayout)).getWindowToken(),0);

        final EditText messageEditText = ((EditText)findViewById(R.id.conversation_editTextMessage));
        String message = messageEditText.getText().toString();

        // An empty field sends nothing and leaves the keyboard hidden.
        if (message.length() != 0) {
            Dictionary params = new Hashtable<String, String>();
            params.put("u", "" + userId);
            params.put("m", message);
            GeoKing.doPostRequestToEndpoint("send-chat-message.php", params, new GeoKing.PostRequestCallback() {
                @Override
                public void requestCompleted(String results) {

                    try {

                        JSONObject resultsJson = new JSONObject(results);
                        // The field is cleared only when the reply has no error key; an error
                        // reply or unparsable text keeps the typed message.
                        if (!resultsJson.has("error")) {
                            getConversationData();
                            messageEditText.setText("");
                        }
                    } catch (Exception ex) {
                    } finally {
                        // Runs whether or not the send succeeded or parsing threw.
                        refreshListView();
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        ((GeoKing)getApplicationContext()).startBackgroundMusic();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!GeoKing.keepMusicGoing) {
            ((GeoKing)getApplicationContext()).stopBackgroundMusic();
        }

        // Reset so that the next stop not preceded by back does stop the music.
        GeoKing.keepMusicGoing = false;
    }

    @Override
    public void onResume() {

        super.onResume();
        ((GeoKing)getApplicationContext()).sendScreen("Chat");
        // Refetching on every resume keeps the list current after returning from other screens.
        getConversationData();
    }

    private void getConversationData() {

        if (conversationItems == null) {
            conversationItems = new ArrayList<ConversationItem>();
        } else {
            // Emptying the list and redrawing before the request removes old messages while the
            // new ones load.
            conversationItems.clear();
            refreshListView();
        }

        Dictionary params = new Hashtable<String, String>();
        params.put("u", "" + userId);
        GeoKing.doPostRequestToEndpoint("get-conversation.php", params, new GeoKing.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {

                try {

                    JSONObject resultsJson = new JSONObject(results);
                    if (!resultsJson.has("error")) {

                        JSONArray messagesJson = resultsJson.getJSONArray("data");
                        // Each message is parsed in its own try, so a malformed entry is skipped
                        // and the rest still appear.
                        for (int i=0; i < messagesJson.length(); i++) {

                            try {

                                JSONObject messageJson = messagesJson.getJSONObject(i);

                                ConversationItem ci = new ConversationItem();
                                ci.UserId = messageJson.getLong("user_id");
                                // A message counts as the player's own when its sender is anyone
                                // but the partner; for example, with userId 7, a sender of 7 gives
                                // FromMe false and a sender of 12 gives true.
                                ci.FromMe = ci.UserId != userId;
                                ci.Username = messageJson.getString("username");
                                // optInt gives 0 for a missing field, so only an explicit 1 marks
                                // premium.
                                ci.Premium = messageJson.optInt("premium") == 1;
                                ci.Message = messageJson.getString("message");
                                ci.MessageSentTime = messageJson.getLong("created");

                                conversationItems.add(ci);

                            } catch (Exception ex) {
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Shown only when the reply itself can't be parsed or lacks a data array; a
                    // reply with an error key adds no rows and shows no dialog.
                    new AlertDialog.Builder(ConversationActivity.this)
                            .setTitle(R.string.CHAT_FETCH_FAILED_TITLE)
                            .setMessage(R.string.CHAT_FETCH_FAILED_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } finally {
                    refreshListView();
                }
            }
        });
    }

    private void refreshListView() {

        final ListView listView = (ListView)findViewById(R.id.conversation_listView);

        if (conversationAdapter == null) {
            // Built once and bound to conversationItems; later calls only notify it.
            conversationAdapter = new ConversationAdapter(this, R.layout.conversation_item_from_me, conversationItems);
            listView.setAdapter(conversationAdapter);
        }

        conversationAdapter.clearCells();

        // runOnUiThread runs the block at once on the UI thread and queues it from any other
        // thread; the scroll to count - 1 selects the last row, such as position 9 of 10.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                conversationAdapter.notifyDataSetChanged();
                listView.setSelection(conversationAdapter.getCount() - 1);
            }
        });
    }
}
