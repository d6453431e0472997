/*
 * Swaps each run of four or more digits for a generated number and can swap it back. The mapping
 * lives in tokensMap of one instance, so decode only reverses tokens made by that same instance,
 * and numbers it does not know pass through unchanged. The same original number always gets the
 * same token.
 */
package com.welrolix.nanoengine;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatementTokenizer {

    private Map<String,String> tokensMap= new HashMap<>();
    /**
     * Math.random() is below 1, so the first token falls between 1000000 and 1099999; later tokens
     * count up from it.
     */
    private int currentToken= (int)(Math.random()*100000.0+ 1000000);
    private Pattern pattern=Pattern.compile("[0-9]{4,}");


    public String encode(String keysString){
        Matcher matcher=pattern.matcher(keysString);
        while (matcher.find()){

            String token=matcher.group();
            String encodedToken=getEncodedToken(token);
            // The token is digits only, so as a regex it matches itself literally.
            keysString=keysString.replaceFirst(token,encodedToken);
        }
        return keysString;
    }

    public String decode(String keysString){
        if (keysString == null){
            // A null input yields an empty string rather than null.
            return "";
        }
        Matcher matcher=pattern.matcher(keysString);

        while (matcher.find()) {
            String encodedToken = matcher.group();
            String decodedToken = getDecodedToken(encodedToken);
            keysString = keysString.replaceFirst(encodedToken, decodedToken);
        }
        return keysString;
    }

    /**
     * Linear search over the mapped values; returns the input unchanged when no original maps to
     * it.
     */
    private String getDecodedToken(String uuidString){
        String res=uuidString;
        for (Map.Entry<String,String> entry:tokensMap.entrySet()){
            if (entry.getValue().equals(uuidString)){
                res=entry.getKey();
                break;
            }
        }
        return res;
    }

    private String getEncodedToken(String tokenString){
        String res=tokenString;
        if (tokensMap.containsKey(tokenString)){
            res=tokensMap.get(tokenString);
        }
        else {

            try{
                // A number equal to the next token is given the one after, so its token never
                // equals itself; a run too long for a long is simply not compared.
                if (Long.parseLong(tokenString)==currentToken){
                    currentToken++;
                }

            }
            catch (NumberFormatException e){

            }
            res=String.valueOf(currentToken++);
            tokensMap.put(tokenString,res);
        }
        return res;
    }
}
