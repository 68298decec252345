/*
 * A ScoreScreen that reads no level file. Its constructor clears GameScreen3.levelLoaded, and
 * loadLevel only redraws the opponents' cars from the GameScreen3 values already set. In state 22
 * any key moves the game to state 24 instead of reaching the base handler.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PausableScreen extends ScoreScreen {

    /**
     * Set by markRestarted and never cleared here, so once it is set the strip is no longer
     * blanked.
     */
    private boolean restarted = false;

    public PausableScreen(Mainframe mainframe) {
      
        super(mainframe);
        GameScreen3.levelLoaded = false;
        
    }

    public final void loadLevel() throws IOException {
        
        GameScreen3.opponentCars = new int[GameScreen3.opponentCount];

        for(int i = 0; i < GameScreen3.opponentCount; i++)
        {
            boolean flag;
            do
            {
                flag = true;
                // Cars are drawn from 0 to 3 and redrawn until they differ from the player's car
                // and from earlier opponents; with no free value left, the loop does not end.
                GameScreen3.opponentCars[i] = KORa.rand.nextInt(4);
                if(GameScreen3.opponentCars[i] == GameScreen3.curPlayerInUse)
                    flag = false;
                else
                {
                    for(int j = 0; j < i; j++)
                    {
                        if(GameScreen3.opponentCars[i] != GameScreen3.opponentCars[j])
                            continue;
                        flag = false;
                    }

                }

            } while(!flag);

        }
    }

    public final void paint(Graphics g) {

        // The bottom 25-pixel strip is blanked until restarted and only while the state is 21 or
        // lower.
        if(!restarted && GameScreen3.gameState <= 21)
        {
            g.setColor(0);
            g.fillRect(0, GameUtil.viewHeight - 25, GameUtil.viewWidth, 25);
        }
        super.paint(g);
    
    }

    public final void handleKey(int keyCode)
    {

        if(GameScreen3.gameState == 22)
            GameScreen3.gameState = 24;
        else
            super.handleKey(keyCode);

    }

    public final void markRestarted() {

        restarted = true;

    }
    
}
