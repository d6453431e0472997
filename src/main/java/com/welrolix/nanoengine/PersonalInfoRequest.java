/*
 * Carries a request id and its arguments, read in one of two ways. If every argument contains a
 * colon, they become a key-to-value userInfo map; otherwise they are kept as raw method arguments.
 * With null or empty args, both stay null.
 */
package com.welrolix.nanoengine;

import java.util.HashMap;
import java.util.Map;

public class PersonalInfoRequest {

    public interface Callback{
        void onInfoReady(String id, NRAction next);
    }

    private String id;
    private String[] mMethodArgs;
    private Map<String, String> userInfo;

    public PersonalInfoRequest(String id, String[] args) {
        this.id = id;
        if (args != null && args.length > 0) {
            boolean isInfoArgs = true;
            for (String arg : args){
                if (!arg.contains(":")){
                    isInfoArgs = false;
                    break;
                }
            }

            if (isInfoArgs)
                createUserInfo(args);
            else {
                mMethodArgs = args;
            }
        }
    }

    /**
     * Examples: name:Ann maps name to Ann; name: splits to one part, so name maps to an empty
     * string; a:b:c has three parts, so a maps to an empty string too. A later duplicate key
     * overwrites an earlier one.
     */
    private void createUserInfo(String[] args){
        userInfo = new HashMap<>();
        for (String arg : args){
            String[] keyValue = arg.split(":");
            if (keyValue.length >= 1){
                userInfo.put(keyValue[0], keyValue.length == 2 ? keyValue[1] : "");
            }
        }
    }

    public String getId() {
        return id;
    }

    public String[] getMethodArgs() {
        return mMethodArgs;
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }
}
