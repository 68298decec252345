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
        titleId = 196;
    }

    public final void loadLevel() throws IOException
    {        
        // Reads four header bytes from the archive at the game's stream offset, then picks random
        // opponents.
        InputStream inputstream = ResourceArchive.open(game.resourcePath);        
        inputstream.skip(game.streamOffset);
        game.version = StreamReader.readUnsignedByteOrMinus(inputstream);
        game.difficulty = StreamReader.readUnsignedByteOrMinus(inputstream);
        game.hasColors = StreamReader.readUnsignedByteOrMinus(inputstream) > 0;
        game.variant = StreamReader.readUnsignedByteOrMinus(inputstream);
        game.opponentCount = 1;
        game.opponents = new int[game.opponentCount];
        // Pick distinct random opponents that differ from the first choice
        for(int i = 0; i < game.opponentCount; i++)
        {
            boolean flag; 
            do
            {
                flag = true;
                game.opponents[i] = KORa.rand.nextInt(4);
                if(game.opponents[i] == game.firstChoice)
                    flag = false;
                else 
                    for(int j = 0; j < i; j++)
                        if(game.opponents[i] == game.opponents[j])
                            flag = false;         
            } while(!flag);            
        }
        inputstream.close();
    }
}
