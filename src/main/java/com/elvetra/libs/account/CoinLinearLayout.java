/*
 * Uploads the coin count stored in PrefsStore and, when the upload reports 1, removes that amount
 * locally. sendCoins reads the count once and passes it to User.postCoin with an inner Handler.
 * That Handler adjusts the stored coins and then relays the same result object to the caller's
 * Handler in a new Message. Without network nothing is posted and the caller's Handler gets no
 * reply.
 */
package com.elvetra.libs.account;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.elvetra.libs.common.PrefsStore;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.entry_account.User;

public class CoinLinearLayout extends LinearLayout {

    public static void sendCoins(final Context context, User user, final Handler handler){
        if(CommonUtils.isNetworkAvailable(context)){
            final int coins = PrefsStore.getCoins(context);
            user.postCoin(coins, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if(msg != null && msg.obj != null) {
                        int typeResult = (int) msg.obj;
                        if (typeResult == 1) {
                            // The count captured before the post is subtracted, not the balance as
                            // it stands when the reply comes.
                            PrefsStore.addCoins(context, -coins);
                        }
                    }
                    // A new Message is needed because msg is still being dispatched, and Android
                    // refuses to enqueue a Message that is in use.
                    Message message = new Message();
                    message.obj = msg.obj;
                    if(handler != null){
                        handler.sendMessage(message);
                    }
                    return false;
                }
            }),context);
        }
    }

    protected CoinLinearLayout() {
        super(null);
    }


}
