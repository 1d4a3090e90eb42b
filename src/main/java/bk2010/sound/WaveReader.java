/*
 * Reads PCM frames from a WAV file as a one-bit signal: the constructor validates the header
 * against WaveWriter's template and finds the sample data, then each nextSample averages one
 * frame's channels and compares it with a running average, rewinding to the data start at end of
 * file.
 */
package bk2010.sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveReader
{
  protected RandomAccessFile wf;
  protected long len, start;
  protected int channels;
  protected int bytes;

  protected int avg = 32768;
  protected int last;
  protected boolean en = true;


  public WaveReader(File file) throws IOException
  {
    wf = new RandomAccessFile(file, "r");
    len = wf.length();
    start = 44;
    if(!validateWave())
    {
      wf.close();
      en = false;
      wf = null;
      return;
    }
    wf.seek(start);
    // For samples wider than two bytes, the position moves to the top two bytes of the first
    // sample, and start moves with it so a rewind lands there too.
    if(bytes > 2)
    {
      wf.skipBytes(bytes - 2);
      start += (bytes - 2);
    }
  }


  private static boolean compareBA(byte[] a, int as, byte[] b, int bs, int len)
  {
    if(a == null)
    {
      if(b == null)
        return true;
      return false;
    }
    if((as + len > a.length) || (bs + len > b.length))
      return false;
    for(int i = 0; i < len; i++)
      if(a[as + i] != b[bs + i])
        return false;
    return true;
  }


  private boolean validateWave() throws IOException
  {
    byte[] buf = new byte[100];
    if(len < 100)
      return false;
    wf.read(buf, 0, 100);
    if(!compareBA(buf, 0, WaveWriter.waveHeader, 0, 4))
      return false;
    if(!compareBA(buf, 8, WaveWriter.waveHeader, 8, 8))
      return false;
    int cs = buf[16] & 0xFF;
    channels = buf[22];
    bytes = (buf[34] + 7) >> 3;
    if(!compareBA(buf, 20 + cs, WaveWriter.waveHeader, 36, 4))
      return false;
    start = 20 + cs + 8;
    return true;
  }


  public int nextSample()
  {
    if(!en)
    {
      last = -1;
      return -1;
    }
    int acc = 0;
    try
    {
      int val = 0;
      for(int i = 0; i < channels; i++)
      {
        val = wf.read();
        if(val == -1)
        {
          i = 0;
          acc = 0;
          wf.seek(start);
          System.out.append("<rewind>");
          val = wf.read();
        }
        if(bytes > 1)
          val |= ((wf.read() + 0x80) & 0xFF) << 8;
        else
          val <<= 8;
        if(bytes > 2)
          wf.skipBytes(bytes - 2);
        acc += val;
      }
    }
    catch(IOException e)
    {
      en = false;
      last = -1;
      return -1;
    }
    acc /= channels;
    // With avg at 32768 and acc at 40000, avg rises by 452 to 33220 and the result is -1.
    avg += (acc - avg) / 16;
    return last = (avg < acc ? -1 : 0);
  }


  public int lastSample()
  {
    return last;
  }
}
