import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PausableScreen extends ScoreScreen {

    private boolean paused2 = false;

    public PausableScreen(Mainframe mainframe) {
      
        super(mainframe);
        GameState.loaded = false;
        
    }

    public final void loadLevel() throws IOException {
        
        // Same distinct draw as level loading, using the opponent count already in the game state.
        GameState.opponents = new int[GameState.opponentCount];

        for(int i = 0; i < GameState.opponentCount; i++)
        {
            boolean flag;
            do
            {
                flag = true;
                GameState.opponents[i] = KORa.rand.nextInt(4);
                if(GameState.opponents[i] == GameState.firstChoice)
                    flag = false;
                else
                {
                    for(int j = 0; j < i; j++)
                    {
                        if(GameState.opponents[i] != GameState.opponents[j])
                            continue;
                        flag = false;
                    }

                }

            } while(!flag);

        }
    }

    public final void paint(Graphics g) {

        // The bottom 25-pixel strip is blanked until paused and only while the state is 21 or
        // lower.
        if(!paused2 && GameState.state <= 21)
        {
            g.setColor(0);
            g.fillRect(0, GameUtil.viewHeight - 25, GameUtil.viewWidth, 25);
        }
        super.paint(g);
    
    }

    public final void handleKey(int keyStates)
    {

        // State 22 consumes any key and moves to 24 without passing it on.
        if(GameState.state == 22)
            GameState.state = 24;
        else
            super.handleKey(keyStates);

    }

    public final void collectGarbage() {

        // Once set, the strip is never cleared again on this screen.
        paused2 = true;

    }
    
}
