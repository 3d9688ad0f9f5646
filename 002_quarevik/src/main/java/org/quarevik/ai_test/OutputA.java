/*
 * Two virtual threads append the same letters to two shared StringBuffers, and the main thread
 * waits on a latch for both before printing prefix, the fixed "klm", then suffix. Each
 * StringBuffer append is synchronized on its own, so no letter is lost, but the two threads'
 * letters can interleave in any order.
 */
package org.quarevik.ai_test;

import java.util.concurrent.CountDownLatch;

public class OutputA {

    public static void main(String[] args) throws InterruptedException {
        
        char[] alpha = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 
            'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
        
        StringBuffer prefix = new StringBuffer();
        StringBuffer suffix = new StringBuffer();
        
        String middle = "klm";
        
        CountDownLatch joiner = new CountDownLatch(2);
        
        Thread.ofVirtual().start(() -> {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                // An interrupted sleep ends the whole process with status -1 instead of returning,
                // so the latch is never left short of a count.
                System.exit(-1);
            }
            // Even i picks alpha[i/2], a through j, for prefix. Odd i picks alpha[i/2 + 13], n
            // through w, for suffix; for example, i = 19 gives 9 + 13 = 22, which is w. Each
            // thread adds 10 letters to each buffer.
            for(int i = 0; i < 20; i++) {
                if ((i % 2) == 0)
                    prefix.append(alpha[i/2]);
                else
                    suffix.append(alpha[(i/2)+13]);
            }            
            
            joiner.countDown();
        });
        
        Thread.ofVirtual().start(() -> {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                System.exit(-1);
            }
            for(int i = 0; i < 20; i++) {
                if ((i % 2) == 0)
                    prefix.append(alpha[i/2]);
                else
                    suffix.append(alpha[(i/2)+13]);
            }            
            
            joiner.countDown();
        });
        
        // Blocks until both threads have counted down, so all 40 appends are done before printing.
        joiner.await();
        
        System.out.println(prefix + middle + suffix);
    }
    
}
