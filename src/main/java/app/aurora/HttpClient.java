/*
 * Bounded HTTP helper. request opens the connection, optionally posts a body, and reads the reply
 * into a byte array capped by a size limit and a time budget, throwing IOException on any breach.
 * postForm, postEvents and fetchString wrap request with fixed arguments, and route may redirect
 * every URL through a system property. A per-thread CancellableRequest, bound by runWithContext,
 * is given each open connection until the call ends.
 */
package app.aurora;

import app.prefs.MultiRoleHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HttpClient {
    /**
     * Each thread sees its own current request, and request reads it once when it opens a
     * connection.
     */
    public static final ThreadLocal<CancellableRequest> requestContext = new ThreadLocal<>();

    // Binds the request to the current thread while the task runs, then restores the previous one
    public static Object runWithContext(CancellableRequest request, ResultTask task) {
        CancellableRequest previous = requestContext.get();
        requestContext.set(request);
        try {
            return task.compute();
        } finally {
            if (previous == null) requestContext.remove(); else requestContext.set(previous);
        }
    }

    public static byte[] postForm(int limit,int t,String url)throws IOException{
        // There is no holder and no body, so a non-2xx reply throws HttpErrorException with an
        // empty body string.
        return request(url,limit,t,null,null,"application/x-www-form-urlencoded; charset=UTF-8");
    }
    public static ResultInfo postEvents(byte[]body)throws IOException{
        // request writes the status code into this one-element array through the holder's
        // delegate. A non-2xx reply arrives as HttpErrorException instead and becomes a ResultInfo
        // with its code and up to 16 KiB of error body.
        final int[]status={0};
        MultiRoleHolder holder=new MultiRoleHolder(status,14);
        try{
            byte[]response=request("https://service.example/api/ios/app_events.php",16_384,15_000,holder,body,"application/json; charset=UTF-8");
            return new ResultInfo(status[0],
                    new String(response,
                            java.nio.charset.StandardCharsets.UTF_8));
        }catch(HttpErrorException e){return new ResultInfo(e.statusCode,e.body);}
    }
    public static byte[] request(String url,int limit,int t,MultiRoleHolder holder,byte[]body,String type)throws IOException{
        // A null URL, or a limit of zero or less, is rejected before any connection is opened.
        if(url==null||limit<=0)throw new IOException("Invalid request");
        URL u=route(url); if(!"https".equals(u.getProtocol())&&!"http".equals(u.getProtocol()))throw new IOException("Unsupported protocol");
        HttpURLConnection c=(HttpURLConnection)u.openConnection(); CancellableRequest active=requestContext.get();
        try{
            if(active!=null) active.setConnection(c);
            c.setConnectTimeout(t); c.setReadTimeout(t); c.setRequestProperty("User-Agent","SampleApp/2.7 (Android; https://service.example)");
            // Posts do not follow redirects, and fixed-length streaming sends the body with its
            // exact byte count.
            if(body!=null){c.setInstanceFollowRedirects(false);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type",type);c.setRequestProperty("Accept","application/json");c.setFixedLengthStreamingMode(body.length);try(OutputStream out=c.getOutputStream()){out.write(body);}}
            int code=c.getResponseCode(); if(holder!=null)((int[])holder.delegate)[0]=code;
            if(code<200||code>=300){
                String response="";
                // The error body is read only for posts or when a holder is given. It is capped at
                // 16,384 bytes and t milliseconds, and a read failure leaves it empty.
                if(holder!=null||body!=null)try(InputStream err=c.getErrorStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()){
                    if(err!=null){byte[]buffer=new byte[1024];long deadline=System.nanoTime()+java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(t);int read;while(System.nanoTime()<deadline&&out.size()<16_384&&(read=err.read(buffer,0,Math.min(buffer.length,16_384-out.size())))!=-1)out.write(buffer,0,read);}
                    response=new String(out.toByteArray(),java.nio.charset.StandardCharsets.UTF_8);
                }catch(IOException ignored){}
                throw new HttpErrorException(code,response);
            }
            // A declared length above the limit fails early. An unknown length (-1) passes and is
            // checked while reading.
            if(c.getContentLength()>limit)throw new IOException("Response too large");
            // Each 8 KiB chunk checks for interruption, the deadline and the cap. With a limit of
            // 16,384, two full chunks fit, but one more byte fails. A length mismatch counts as
            // truncation only when a length was declared and no content encoding is set.
            long deadline=System.nanoTime()+java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(t);try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]chunk=new byte[8192];int r;while((r=in.read(chunk))!=-1){if(Thread.currentThread().isInterrupted())throw new IOException("Request cancelled");if(System.nanoTime()>deadline)throw new IOException("Response deadline exceeded");if(out.size()+r>limit)throw new IOException("Response too large");out.write(chunk,0,r);}if(holder!=null)new String(out.toByteArray(),java.nio.charset.StandardCharsets.UTF_8);if(out.size()==0)throw new IOException("Empty response");int length=c.getContentLength();if(length>=0&&c.getContentEncoding()==null&&out.size()!=length)throw new IOException("Truncated response");return out.toByteArray();}
        }finally{if(active!=null)active.clearConnection(c);c.disconnect();}
    }
    /**
     * With the setting "aurora.standin" (a system property, e.g. http://127.0.0.1:8765) every request goes to
     * that stand-in server as <standin>/<host><path>?<query>; without it the URL is unchanged.
     */
    public static URL route(String url) throws java.net.MalformedURLException {
        String standIn = System.getProperty("aurora.standin");
        URL u = new URL(url);
        return standIn == null || standIn.isEmpty() ? u : new URL(standIn + "/" + u.getHost() + u.getFile());
    }
    public static String fetchString(String url)throws IOException{
        // Uses a 1 MiB cap and 15-second timeouts, and decodes the reply as UTF-8.
        return new String(postForm(1_048_576,15_000,url),java.nio.charset.StandardCharsets.UTF_8);
    }
    /**
     * Shared fixed pool of four threads.
     */
    public static final ExecutorService executor=Executors.newFixedThreadPool(4);
}
