/*
 * Reads server replies of the form {"Type":n,"Data":...} into app values, and shows an error
 * dialog for error replies where a Context is given. Each parser catches exceptions from malformed
 * or unexpected replies and falls back to a default.
 */
package com.daltetra.android.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.daltetra.android.R;
import com.daltetra.android.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class ResponseParser {
    // Values of the "Type" field in server responses
    private static final int Error = 0;
    private static final int Data = 1;
    private static final int Message = 2;

    private static final String ERROR_MESSAGE = "Error occured";

    /**
     * Returns the Data value as text for a Type 1 reply and "" otherwise. For Type 0 it shows the
     * server's message, or ERROR_MESSAGE when Data is empty.
     */
    public static String getActiveLanguage(String response, Context context) {
        String language = "";
        try {
            JSONObject data = new JSONObject(new String(response.getBytes(), "UTF-8"));
            int type = data.optInt("Type");
            if (type == Error) {
                String message = data.optString("Data");
                if (message != null && message.length() > 0) {
                    showToast(message, context);
                } else {
                    showToast(ERROR_MESSAGE, context);
                }
            } else if (type == Data) {
                language = data.opt("Data").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return language;
    }

    /**
     * For a Type 2 reply whose Data is an int array, the first two numbers build the UserModel, so
     * {"Type":2,"Data":[5,12]} gives UserModel(5, 12). Any other reply, or a failure, gives
     * UserModel(-1, -1).
     */
    public static UserModel parseUserInfoFromServer(String response, Context context) {
        JSONObject json;
        try {
            json = new JSONObject(new String(response.getBytes(), "UTF-8"));
            int type = json.optInt("Type");
            if (type == Message) {
                Type type_string = new TypeToken<int[]>() {
                }.getType();
                Gson gson = new Gson();
                int temp[] = gson.fromJson(json.opt("Data").toString(), type_string);
                if(temp.length>0) {
                    return new UserModel(temp[0], temp[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new UserModel(-1, -1);
    }

    /**
     * True only for a non-null reply that parses with Type 1; errors, other types and unparseable
     * text give false.
     */
    public static boolean getOnlineStatus(String response) {
        boolean isOnline = false;
        if (response != null) {
            JSONObject data;
            try {
                data = new JSONObject(new String(response.getBytes(), "UTF-8"));
                int type = data.optInt("Type");

                if (type == Data) {
                    isOnline = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isOnline;
    }

    /**
     * Shows a modal AlertDialog, not a toast, titled with R.string.Error and with an OK button
     * that only dismisses it; the context must be able to host a dialog.
     */
    private static void showToast(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Error);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
