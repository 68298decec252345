import java.io.IOException;
import java.io.InputStream;

public final class LevelLoader extends ScoreScreen
{

    public LevelLoader(Mainframe mainframe)
    {
        super(mainframe);
    }

    public LevelLoader()
    {
        super();
        titleTextId = 196;
    }

    public final void loadLevel() throws IOException
    {        
        // Reads five header bytes from the archive at the game's stream offset, then picks random
        // opponents.
        InputStream inputstream = ResourceArchive.open(GameScreen3.levelFile);        
        inputstream.skip(GameScreen3.levelOffset);
        GameScreen3.laps = StreamReader.readUnsignedByteOrMinus(inputstream);
        GameScreen3.difficulty = StreamReader.readUnsignedByteOrMinus(inputstream);
        GameScreen3.mirrored = StreamReader.readUnsignedByteOrMinus(inputstream) > 0;
        // -10 means no car is chosen yet, so the stored car byte is taken; otherwise it is skipped.
        int car = StreamReader.readUnsignedByteOrMinus(inputstream);
        if (GameScreen3.curPlayerInUse == -10)
            GameScreen3.curPlayerInUse = car;
        GameScreen3.opponentLevel = StreamReader.readUnsignedByteOrMinus(inputstream);
        GameScreen3.opponentCount = 1;
        GameScreen3.opponentCars = new int[GameScreen3.opponentCount];
        // Pick distinct random opponents that differ from the first choice
        for(int i = 0; i < GameScreen3.opponentCount; i++)
        {
            boolean flag; 
            do
            {
                flag = true;
                GameScreen3.opponentCars[i] = KORa.rand.nextInt(4);
                if(GameScreen3.opponentCars[i] == GameScreen3.curPlayerInUse)
                    flag = false;
                else 
                    for(int j = 0; j < i; j++)
                        if(GameScreen3.opponentCars[i] == GameScreen3.opponentCars[j])
                            flag = false;         
            } while(!flag);            
        }
        inputstream.close();
    }
}
