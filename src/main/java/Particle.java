/*
 * Moving image whose position and remaining life advance only inside draw, so each draw call is
 * one frame of motion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Particle {

	public boolean alive = true;
	public int age = 0;
	public int velocityX = 0;
	public int velocityY = 0;
	public int x = 0;
	public int y = 0;
	public Image image = null;
	public int lifetime = 0;

	public static  Particle create(Image image, int x, int y, int velocityX,  int velocityY,int lifetime) {
		Particle newInstance = new Particle();
		newInstance.image = image;
		newInstance.x = x;
		newInstance.y = y;
		newInstance.velocityX = velocityX;
		newInstance.velocityY = velocityY;
		newInstance.lifetime=lifetime;
		newInstance.alive = true;

		return newInstance;
	}

	public void draw(Graphics g, int offx, int offy) {
		// Position moves before drawing, so the first frame already shows one velocity step from
		// the start.
		x += velocityX;
		y += velocityY;
		g.drawImage(image, x + offx, y + offy, 0);
   
		// alive turns false only below zero, so a lifetime of N gives N + 1 draws.
		lifetime--;
		if (lifetime < 0) {
			alive = false;
		}
	}
}
