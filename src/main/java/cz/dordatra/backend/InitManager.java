/*
 * Builds request URLs for a remote service from URL prefixes kept in a bundled properties
 * resource. The constructor must run first: it loads the prefixes, and every generate method just
 * appends its arguments to one of them. URLs that carry credentials send the nick URL-encoded and
 * the password only as a SHA-1 hex digest.
 */
package cz.dordatra.backend;

import android.content.Context;
import android.util.Log;

import cz.dordatra.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Properties;

public class InitManager {
    /**
     * Filled once by the constructor; if loading fails it stays empty, getProperty returns null
     * and every built URL then begins with the text "null".
     */
    private Properties props = new Properties();
    
    public InitManager(Context context) {
        try (InputStream ins = context.getResources().openRawResource(R.raw.config)) {
            props.load(new InputStreamReader(ins));
        } catch (FileNotFoundException fnfe) {
            System.out.println("FileNotFoundException: " + fnfe);
        } catch (IOException ioe) {
            System.out.println("IOExcepiton in InitManager: " + ioe);
        }
    }
    public String generateURL(String nick, String pass) {
        // The encoded nick is appended directly after the initUrl value, with no separator added
        // here.
        return props.getProperty("initUrl") + encode(nick) + "&pass=" + generateHash(pass);
    }
    public String generateDetailURL(String id) {
        return props.getProperty("detailUrl") + id;
    }
    public String generateVehicleImageURL(String imgPath) {
        return props.getProperty("imgUrl") + imgPath;
    }
    public String generateURLForAllVehiclesPosition(String nick, String pass) {
        return props.getProperty("allVehiclesUrl") + encode(nick) + "&pass=" + generateHash(pass) + "&format=csv";
    }

    /**
     * Nick jako hodnota v URL (URL-encoded, UTF-8)
     * @param nick
     */
    private static String encode(String nick) {
        try {
            return URLEncoder.encode(nick, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return nick;
        }
    }

    /**
     * Generator pro otisk SHA-1
     * @param pass
     */
    private String generateHash(String pass) {
        String hashed=""; //Return value
        
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
            messagedigest.update(pass.getBytes());
            // BigInteger with signum 1 reads the digest as a positive number but drops leading
            // zero bytes; %040x pads back to the 40 hex digits of a 20-byte digest, e.g. a digest
            // starting with one zero byte would otherwise print only 38 digits.
            hashed = String.format("%040x", new BigInteger(1, messagedigest.digest()));
        } catch (Exception e) {
            Log.v("GENERATE_HASH_FAIL", "GenerateHashFail");
            hashed = "";
        }
        return hashed;
    }
}
