// Stand-in for ImageOnMap: /tomap <url> [resize] makes one new map showing the picture and gives it to the player.
package stubs.imageonmap;

import java.awt.image.BufferedImage;
import java.net.URL;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;

public class ImageOnMapStub extends JavaPlugin {

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage("Only players can use /tomap.");
			return true;
		}
		if (args.length < 1) {
			sender.sendMessage("Usage: /tomap <url> [resize]");
			return true;
		}
		BufferedImage image;
		try {
			image = javax.imageio.ImageIO.read(new URL(args[0]));
		} catch (Exception e) {
			image = null;
		}
		if (image == null) {
			sender.sendMessage("Could not read a picture at " + args[0]);
			return true;
		}
		if (args.length > 1 && args[1].equalsIgnoreCase("resize")) {
			image = MapPalette.resizeImage(image);
		}
		Player player = (Player) sender;
		MapView map = getServer().createMap(player.getWorld());
		for (MapRenderer renderer : map.getRenderers()) {
			map.removeRenderer(renderer);
		}
		map.addRenderer(new PictureRenderer(image));
		player.getInventory().addItem(new ItemStack(Material.MAP, 1, map.getId()));
		getLogger().info("Gave " + player.getName() + " map " + map.getId() + " showing " + args[0]);
		return true;
	}

	private static class PictureRenderer extends MapRenderer {

		private final BufferedImage image;
		private boolean drawn;

		PictureRenderer(BufferedImage image) {
			this.image = image;
		}

		@Override
		public void render(MapView map, MapCanvas canvas, Player player) {
			if (!drawn) {
				canvas.drawImage(0, 0, image);
				drawn = true;
			}
		}
	}
}
