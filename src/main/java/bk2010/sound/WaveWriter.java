/*
 * Writes a 16-bit mono 48 kHz PCM WAV file: the constructor truncates the file, writes a 44-byte
 * header template with its size fields left zero, and registers with ShutdownMonitor; append adds
 * raw sample bytes, and close patches both size fields and unregisters, so the file is only
 * complete after close or shutdown runs.
 */
package bk2010.sound;

import bk2010.ShutdownMonitor;
import bk2010.Shutdownable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveWriter implements Shutdownable
{
  protected RandomAccessFile target;

  /**
   * WaveReader also uses this as its reference for the RIFF, WAVE, fmt and data tags.
   */
  protected static final byte[] waveHeader;
  static
  {
    byte[] h = new byte[44];
    // RIFF header
    // 00: "RIFF"
    h[0] = 'R'; h[1] = 'I'; h[2] = 'F'; h[3] = 'F';
    // 04: (32) total length - 8
    // 08: "WAVE"
    h[8] = 'W'; h[9] = 'A'; h[10] = 'V'; h[11] = 'E';

    // format header
    // 0C: "fmt "
    h[12] = 'f'; h[13] = 'm'; h[14] = 't'; h[15] = ' ';
    // 10: (32) length of format chunk = 16
    h[16] = 16;
    // 14: (16) compression code = PCM
    h[20] = 1;
    // 16: (16) channels = 1
    h[22] = 1;
    // 18/1A: (32) sample rate = 48kHz
    h[24] = (byte)0x80; h[25] = (byte)0xBB;
    // 1C: (32) average bytes per second
    h[29] = 0x77; h[30] = 0x01;
    // 20: (16) block align
    h[32] = 2;
    // 22: (16) bits per sample = 16
    h[34] = 16;

    // data header
    // 24: "data"
    h[36] = 'd'; h[37] = 'a'; h[38] = 't'; h[39] = 'a';
    // 28: (32) wave data length

    waveHeader = h;
  }


  public WaveWriter(File file) throws IOException
  {
    target = new RandomAccessFile(file, "rw");
    target.setLength(0);
    target.write(waveHeader);
    ShutdownMonitor.add(this);
  }


  public boolean close()
  {
    if(target == null)
      return false;
    try
    {
      // For a 1044-byte file, the RIFF size written at offset 4 is 1036 and the data size at
      // offset 40 is 1000.
      long length = target.length() - 8;
      target.seek(4);
      // Sizes are stored little-endian, low byte first.
      target.writeByte((byte)(length & 0xFF));
      target.writeByte((byte)((length >> 8) & 0xFF));
      target.writeByte((byte)((length >> 16) & 0xFF));
      target.writeByte((byte)((length >> 24) & 0xFF));
      length -= 36;
      target.seek(40);
      target.writeByte((byte)(length & 0xFF));
      target.writeByte((byte)((length >> 8) & 0xFF));
      target.writeByte((byte)((length >> 16) & 0xFF));
      target.writeByte((byte)((length >> 24) & 0xFF));
      target.close();
    }
    catch(IOException e)
    {
      // A failed patch still closes the file and clears target, so later calls return false.
      try
      {
        target.close();
      }
      catch(IOException ee)
      {
      }
    }
    target = null;
    ShutdownMonitor.remove(this);
    return true;
  }


  public boolean append(byte[] b, int off, int len)
  {
    if(target == null)
      return false;
    try
    {
      target.write(b, off, len);
      return true;
    }
    catch(IOException e)
    {
      System.out.println(".WAV writer: error writing " + target.toString());
      // Any write failure ends the output, so later appends return false.
      close();
    }
    return false;
  }


  @Override
  protected void finalize() throws Throwable
  {
    close();
  }


  @Override
  public void shutdown()
  {
    close();
  }


  public static void main(String[] args)
  {
    WaveWriter writer;
    try
    {
      writer = new WaveWriter(new File("test.wav"));
    }
    catch(IOException e)
    {
      e.printStackTrace();
      return;
    }
    byte[] buf = new byte[218];
    for(int i = 0; i < buf.length / 2; i++)
    {
      // A 109-sample period at 48 kHz is about 440 Hz; 10000 copies of the 218-byte buffer give
      // 2180000 bytes of data.
      int pwr = (int)(Math.sin(i * 2 * Math.PI / 109) * 8192);
      buf[i * 2] = (byte)pwr;
      buf[i * 2 + 1] = (byte)(pwr >> 8);
    }
    for(int i = 0; i < 10000; i++)
      writer.append(buf, 0, buf.length);
    writer.close();
  }
}
