package fensaro;
import org.junit.Test;
public class FpsProbeTest {
    @Test public void probe() throws Exception {
        Phone p = Phone.boot(Phone.newHome());
        int f0 = p.frame(); long t0 = System.currentTimeMillis();
        Thread.sleep(3000);
        System.err.println("FPS " + (p.frame() - f0) * 1000 / (System.currentTimeMillis() - t0) + " delta " + p.get("fensaro.mengine.GameCanvas", "deltaTime"));
    }
}
