package com.naver.kaleido;

import static com.naver.kaleido.SyncTestSupport.connected;
import static com.naver.kaleido.SyncTestSupport.workspace;
import static org.junit.Assert.assertEquals;

import com.naver.kaleido.OnConnect.Code;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A connect on a shared pool of one thread, against the local sync server. A class of its own,
 * because a connect that held that thread would stall every later test.
 */
public class KaleidoSyncPoolTest {
    @BeforeClass
    public static void startServer() throws Exception {
        SyncTestSupport.start(new KaleidoContextJava(KaleidoSyncPoolTest.class), "target/kaleido-sync/pool/");
        Config.Kaleido.setMaxExecutors(1);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        SyncTestSupport.stop();
    }

    @Test
    public void aKnownClientReconnectsOnASinglePoolThread() throws Exception {
        KaleidoClient client = connected("user-1", workspace("pool"), "client", JavaSyncAgents.createManual());
        client.disconnect();
        assertEquals(Code.OK, client.reconnect(JavaSyncAgents.createManual()).get(10, TimeUnit.SECONDS).getCode());
    }
}
