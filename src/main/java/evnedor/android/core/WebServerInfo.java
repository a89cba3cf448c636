/*
 * Keeps a process-wide weighted list of web server addresses and picks one per request. Production
 * builds load the list saved in SharedPreferences. Otherwise, or when nothing is saved, the
 * build's default servers for APP_VERSION and APP_SKIN are used, each with weight 1. setWebServers
 * saves a new list and merges it into the live one. getActiveWebServer draws among online servers
 * in proportion to weight; a server is offline for one minute after fireConnectionError.
 */
package evnedor.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import evnedor.android.BuildConfig;
import evnedor.commons.utils.JsonUtils;
import evnedor.commons.utils.StringUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

public class WebServerInfo {

    /**
     * Guards only the creation of instance, not the servers list.
     */
    private static final Object lock = new Object();
    private static WebServerInfo instance;

    /**
     * Entries are never removed; servers dropped by an update stay with weight 0, so they add
     * nothing to the weighted draw.
     */
    private final List<WebServer> servers = new ArrayList<>();

    private WebServerInfo (SharedPreferences prefs) {
        tryLoadServersFromPreferences( prefs );
        // Non-production builds always reach this fallback, because tryLoadServersFromPreferences
        // returns early for them.
        if( servers.size() == 0 )
            for( String webServer : Constants.APP_VERSION.getWebServer( BuildConfig.APP_SKIN ) )
                servers.add( new WebServer( webServer, 1 ) );
    }

    /**
     * Built lazily on the first call; later calls ignore their context.
     */
    public static WebServerInfo getInstance( Context context ) {
        synchronized( lock ) {
            if( instance == null )
                instance = new WebServerInfo( context.getSharedPreferences( Constants.PREFS_NAME, Context.MODE_PRIVATE ) );
            return instance;
        }
    }

    /**
     * The saved string is a JSON array of objects with address and weight, and blank addresses are
     * skipped. Any error, such as bad JSON or a missing weight, is printed and stops loading.
     * Entries added before the error stay in the list.
     */
    private void tryLoadServersFromPreferences( SharedPreferences prefs ) {
        try {
            if( Constants.APP_VERSION != AppVersion.PRODUCTION )
                return;
            if( prefs.contains( Constants.PREF_KEY_WEB_SERVERS ) ) {
                JsonParser parser = new JsonParser();
                JsonArray values = parser.parse( prefs.getString( Constants.PREF_KEY_WEB_SERVERS, null ) ).getAsJsonArray();
                for( int i = 0; i < values.size(); ++i ) {
                    JsonObject value = values.get( i ).getAsJsonObject();
                    String address = JsonUtils.getString( value, "address" );
                    int weight = value.get( "weight" ).getAsInt();
                    if( StringUtils.isNotBlank( address ) )
                        servers.add( new WebServer( address, weight ) );
                }
            }
        } catch( Throwable t ) {
            t.printStackTrace();
        }
    }

    /**
     * Entries are matched by exact address. A known server gets its new weight in place, keeping
     * its error state; a new address is appended; a server left unmentioned drops to weight 0. Old
     * [A:1, B:2] with new [B:5, C:1] gives A:0, B:5, C:1. An address repeated in the array is
     * added again as a new entry.
     */
    private void loadServers( JsonArray array ) {
        if( Constants.APP_VERSION != AppVersion.PRODUCTION )
            return;

        ArrayList<WebServer> oldItens = new ArrayList<>( servers );
        for( int i = 0; i < array.size(); ++i ) {
            JsonObject value = array.get( i ).getAsJsonObject();
            String address = JsonUtils.getString( value, "address" );
            int weight = value.get( "weight" ).getAsInt();
            if( StringUtils.isNotBlank( address ) ) {
                WebServer webServer = findByAddress( oldItens, address );
                if( webServer == null )
                    servers.add( new WebServer( address, weight ) );
                else {
                    webServer.weight = weight;
                    oldItens.remove( webServer );
                }
            }
        }
        for( WebServer webServer : oldItens )
            webServer.weight = 0;
    }

    private WebServer findByAddress( ArrayList<WebServer> oldItens, String address ) {
        for( WebServer webServer : oldItens )
            if( webServer.address.equals(address))
                return webServer;
        return null;

    }

    /**
     * Saves before merging so the next process start loads the list. The list is saved even in
     * non-production builds, which ignore it.
     */
    public void setWebServers( Context context, JsonArray webServers ) {
        SharedPreferences prefs = context.getSharedPreferences( Constants.PREFS_NAME, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( Constants.PREF_KEY_WEB_SERVERS, webServers.toString() );
        editor.apply();
        loadServers( webServers );
    }

    public List<WebServer> getServers() {
        return servers;
    }

    /**
     * O primeiro servidor web de outra versão, fora da lista ponderada (o servidor de SMS envia as
     * confirmações de Beta e RC aos servidores dessas versões).
     */
    public static WebServer getWebServer( AppVersion appVersion ) {
        return new WebServer( appVersion.getWebServer( BuildConfig.APP_SKIN )[0], 1 );
    }

    /**
     * With online A:1 and B:3 the total is 4 and item is 1..4. Item 1 reaches 0 at A; items 2..4
     * pass A and reach 0 or less at B, so B wins 3 times in 4. When the total is 0, the pick is
     * uniform over all servers, offline ones included. An empty list makes nextInt(0) throw
     * IllegalArgumentException.
     */
    public WebServer getActiveWebServer() {
        List<WebServer> webServers = servers;
        int totalWeight = 0;
        for( WebServer webServer : webServers )
            if( webServer.isOnline() )
                totalWeight += webServer.weight;
        if( totalWeight > 0 ) {
            int item = new Random().nextInt( totalWeight ) + 1;
            for( WebServer webServer : webServers )
                if( webServer.isOnline() ) {
                    item -= webServer.weight;
                    if( item <= 0  ) {
						Timber.tag( "DEBUG" ).w( "Escolheu servidor %s", webServer.address );
                    	return webServer;
                    }
                }
        }
        WebServer selected = webServers.get( new Random().nextInt( webServers.size() ) );
		Timber.tag( "DEBUG" ).w( "Escolheu servidor %s", selected.address );
        return selected;
    }

    public static class WebServer {
        private final String address;
        private int weight;
        /**
         * 0 means no recorded error; otherwise it holds the epoch milliseconds of the last
         * failure.
         */
        private long lastError;

        WebServer( String address, int weight ) {
            this.address = address;
            this.weight = weight;
            lastError = 0;
        }

        public String getAddress() {
            return address;
        }

        public void fireConnectionSuccessful() {
            lastError = 0;
        }

        public void fireConnectionError() {
            lastError = System.currentTimeMillis();
        }

        /**
         * Online once 60,000 ms have passed since the last error; an error at t clears at t plus
         * 60000. A lastError of 0 always counts as online.
         */
        boolean isOnline() {
            return (System.currentTimeMillis() - lastError) >= (60 * 1000);
        }

		@Override
		public String toString() {
			return "address=" + address +
					", weight=" + weight +
					", lastError=" + lastError;
		}
	}
}
