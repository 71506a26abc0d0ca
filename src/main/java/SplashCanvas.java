import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * displays splash screen
 */
class SplashCanvas extends Canvas {
    /** ms. delay before advancing to the next image */
    private static final long DRAW_PERIOD = 2000;
    /** ms. delay after the screen is shown before it advances on its own */
    private static final long INPUT_DELAY = 1500;
    /** screen's timer */
    private Timer timer = new Timer();
    /** splash images */
    private Image[] images;
    /** parent midlet */
    private PuzzleMIDlet midlet;
    
    /** 
     * creates splash canvas
     * 
     * @param midlet this application
     */
    public SplashCanvas(PuzzleMIDlet midlet){
        // There is one image slot. If the logo fails to load, the first advance goes straight to
        // the menu.
        this.midlet = midlet;
        
        try{
            images = new Image[1];
            images[0] = Image.createImage("/sq_gk_logo.png");
        } catch( Exception e ){
        }
        
        this.midlet.display.setCurrent(this);
    }
    
    /**
     * schedules automatic advance
     */
    protected void showNotify() {
        // Each time the canvas is shown, it advances on its own after INPUT_DELAY unless a key
        // does so first.
        timer.schedule(new TimerTask() {
            public void run(){
                advance();
            }
        }, INPUT_DELAY);
    }
    
    /**
     * advances to the next image
     * 
     * @param keyCode code of key pressed
     */
    protected void keyPressed(int keyCode) {
        advance();    
    }
    
    /**
     * sets stage to display
     *
     */
    private synchronized void advance(){
        // Clears the first remaining image and cancels the running timer. A new DRAW_PERIOD timer
        // is set only when another image follows. After the last image, the timer is cancelled and
        // init and checkScreenSize start the application once; a later key or task does nothing.
        if( images == null ) return;
        for( int c = 0; c < images.length; c++ ){
            if( images[c] != null ){
                images[c] = null;
                timer.cancel();
                
                if( c < (images.length - 1) ){
                    // A cancelled Timer accepts no new tasks, so a fresh one is needed.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run(){
                            advance();
                        }
                    }, DRAW_PERIOD);
                    
                    repaint();
                    
                    return;
                }
            }
        }
        
        timer.cancel();
        images = null;
        midlet.init();
        midlet.checkScreenSize();
    }
    
    /**
     * displays current stage's image
     * @param g canvas `s graphics
     */
    protected void paint(Graphics g) {
        Image img = null;
        
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        for( int c = 0; c < images.length; c++ ){
            if( images[c] != null ){
                img = images[c];
                
                break;
            }
        }
        
        if( img != null )
            g.drawImage(img, (getWidth() - img.getWidth()) >> 1, (getHeight() - img.getHeight()) >> 1, Graphics.TOP|Graphics.LEFT);            
    }
}
