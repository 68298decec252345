/*
 * Reads a level's settings from GameScreen3.levelFile, starting at levelOffset, into GameScreen3
 * statics in stream order: laps, difficulty, mirrored flag, player car, opponent level and
 * opponent count. It then draws a car from 0 to 3 for each opponent slot.
 */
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
        
        InputStream inputstream = ResourceArchive.open(GameScreen3.levelFile);
        inputstream.skip(GameScreen3.levelOffset);

        GameScreen3.laps = StreamReader.readUnsignedByteOrMinus(inputstream);
        GameScreen3.difficulty = StreamReader.readUnsignedByteOrMinus(inputstream);
        GameScreen3.mirrored = StreamReader.readUnsignedByteOrMinus(inputstream) > 0;
        GameScreen3.curPlayerInUse = StreamReader.readUnsignedByteOrMinus(inputstream);
        GameScreen3.opponentLevel = StreamReader.readUnsignedByteOrMinus(inputstream);
        GameScreen3.opponentCount = StreamReader.readUnsignedByteOrMinus(inputstream);
        
        GameScreen3.opponentCars = new int[GameScreen3.opponentCount];

        // pick distinct opponents that differ from the player's choice
        for(int i = 0; i < GameScreen3.opponentCount; i++)
        {
          
           boolean flag;
           do
           {
              flag = true;
              // The draw repeats until the value is neither the player's car nor any earlier
              // opponent's, so the loop only ends while opponentCount leaves one of the four
              // values free.
              GameScreen3.opponentCars[i] = KORa.rand.nextInt(4);

              if(GameScreen3.opponentCars[i] == GameScreen3.curPlayerInUse)
                flag = false;
              else
              {
                  for(int j = 0; j < i; j++)
                  {
                     // A match only clears the flag; the scan goes on, but the result stays false.
                     if(GameScreen3.opponentCars[i] != GameScreen3.opponentCars[j])
                          continue;
                     flag = false;
                  }

             }

           } while(!flag);

        }

        inputstream.close();
        
    }

}
