package bk2010.gui;

import bk2010.io.KeyMapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * JPanel that holds BK0010/BK0011 display bitmap. 
 *
 */
public class BK2010DisplayPanel extends JPanel
{
	/** BK2010-produced display buffer as BufferedImage. */
	BufferedImage display;
	private KeyMapper keyMapper;
	/** BGR233 IndexColorModel used with display byte array. */
	private static IndexColorModel bgr233model;
	private int scrWidth;
	private int scrHeight;
	private boolean interpolate;

	/**
	 * Initializes new BK2010DisplayPanel with given KeyMapper
	 * and given size.
	 * @param keyMapper keyMapper instance
	 * @param width width of display
	 * @param height height of display
	 */
	public BK2010DisplayPanel(final KeyMapper keyMapper, int width, int height)
	{
		super();
		this.keyMapper = keyMapper;
		scrWidth = width;
		scrHeight = height;
		// Smoothing is switched on only when a dimension is not a multiple of 512 (width) or 256
		// (height). For example 1024x512 scales by whole factors and is drawn without smoothing,
		// while 800x600 turns it on.
		interpolate = ((width&511)!=0) || ((height&255) !=0);
		Dimension sz = new Dimension(width,height);
		setMaximumSize(sz);
    	setMinimumSize(sz);
    	setPreferredSize(sz);
	    setFocusable(true);
	    // Without this, Swing consumes TAB for focus traversal and keyPressed never sees it.
	    setFocusTraversalKeysEnabled(false); // allow us to override TAB
	    addKeyListener(
	    		new KeyAdapter()
	    		{
        	public void keyPressed(KeyEvent e)
        	{
        		keyMapper.keyHit(e);
        	}
        	public void keyReleased(KeyEvent e)
        	{
        		keyMapper.keyRelease(e);
        	}
	   	});
		}

	/**
	 * Returns IndexColorModel for 8-bit indexed 256-color model,
	 * with three bits for red, three bits for green and two bits
	 * for blue. Model is created on first call and cached in some
	 * static field.
	 * @return IndexColorModel with BGR233 color scheme
	 */
	public static IndexColorModel getBGR233Model()
	{
		// The model is built lazily and never rebuilt, so all panels share one instance.
		if (bgr233model == null)
		{
			byte[] r = new byte[256];
			byte[] g = new byte[256];
			byte[] b = new byte[256];
			
			int tmp;
			for (int i=0; i < 256; i++)
			{
				// Red takes index bits 0-2, green bits 3-5 and blue bits 6-7. Each field is
				// widened to 8 bits by repeating its bits, so a field of all ones gives 0xFF and
				// zero gives 0. For example i=7 gives r=0xFF, g=0, b=0.
				tmp = (i << 5) & 0xe0;
				tmp |= (tmp >> 3);
				tmp |= (tmp >> 6);
				r[i]=(byte)tmp;
				tmp = (i << 2) & 0xe0;
				tmp |= (tmp >> 3);
				tmp |= (tmp >> 6);
				g[i]=(byte)tmp;
				tmp = i & 0xc0;
				tmp |= (tmp >> 2);
				tmp |= (tmp >> 4);
				b[i]=(byte)tmp;
			}
			
			bgr233model = new IndexColorModel(8,256,r,g,b);
		}
		return bgr233model;
	}

	/**
	 * Shows display contents by copying BufferedImage 
	 * to given graphics context.
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent(Graphics g) {
    	Graphics2D g2 = (Graphics2D)g;
    	
    	// Until setDisplay is called, the panel shows a red cross over its area instead of an
    	// image.
    	if (display == null)
    	{
    		super.paintComponent(g);
			g2.setColor(Color.RED);
    		Line2D line2d = new Line2D.Double(0,0,scrWidth-1,scrHeight-1);
			g2.draw(line2d);
			line2d = new Line2D.Double(scrWidth-1,0,0,scrHeight-1);
			g2.draw(line2d);
			return;
    	}
    	
    	if (interpolate)
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    	// The image is scaled to the panel size whatever the size of the bitmap.
    	g2.drawImage(display, 0,0,scrWidth,scrHeight, null);
		// Flushes the drawing at once so frames are not held back by the toolkit.
		getToolkit().sync();
	}

	/**
	 * Forces immediate panel update. 
	 */
	public void forceUpdate()
	{
		// Paints synchronously on the calling thread, unlike repaint, which only queues a request.
		paintImmediately(0,0,scrWidth,scrHeight);
	}
	
	/**
	 * Sets the display bitmap to be drawn.
	 * @param disp display bitmap
	 */
	public void setDisplay(BufferedImage disp)
	{
		display = disp;
	}	
	
	public KeyMapper getKeyMapper()
	{
		return keyMapper;
	}
	
	public void setInterpolate(boolean iptolate)
	{
		interpolate = iptolate;
		// @todo Check for non-integral size
	}

	public static class SimpleFrame extends JFrame
	{
		public SimpleFrame(BK2010DisplayPanel panel)
		{
			add(panel);
			pack();
			setResizable(false);
		}
	}
	
}
