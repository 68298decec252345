import java.io.IOException;
import java.io.InputStream;

public final class LevelLoader2 extends ScoreScreen
{

    public LevelLoader2() {

    }

    public LevelLoader2(Mainframe levelmanager)
    {

        super(levelmanager);

    }

    public final void loadLevel() throws IOException {
        
        InputStream inputstream = ResourceArchive.open(GameState.resourcePath);
        inputstream.skip(GameState.streamOffset);

        // This format reads version first, unlike the result screen's order.
        GameState.version = StreamUtil.readUnsignedByteOrMinus(inputstream);
        GameState.difficulty = StreamUtil.readUnsignedByteOrMinus(inputstream);
        GameState.firstChoice = StreamUtil.readUnsignedByteOrMinus(inputstream);
        GameState.variant = StreamUtil.readUnsignedByteOrMinus(inputstream);
        GameState.opponentCount = StreamUtil.readUnsignedByteOrMinus(inputstream);
        
        // Only four opponent ids exist, so more than three opponents, or four when the first
        // choice is outside 0-3, makes the loop never end.
        GameState.opponents = new int[GameState.opponentCount];

        // pick distinct opponents that differ from the player's choice
        for(int i = 0; i < GameState.opponentCount; i++)
        {
          
           boolean flag;
           do
           {
              flag = true;
              // Redraws until the id differs from the player's choice and all earlier picks.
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

        inputstream.close();
        
    }

}
