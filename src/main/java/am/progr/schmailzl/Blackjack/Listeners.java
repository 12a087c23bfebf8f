/*
 * Handles the server events around blackjack tables. It stops table blocks, table item frames and
 * protected entities from being broken, placed on, damaged or unloaded, and turns right clicks
 * into game actions. Clicking a sign joins a table, clicking the hit frame calls Hit, and clicking
 * another table block calls Stay. It registers itself when constructed and reaches the tables
 * through the plugin's fm field.
 */
package am.progr.schmailzl.Blackjack;

import java.util.LinkedList;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;

public class Listeners implements Listener {
	/**
	 * Together with p, blocks item pickup for one player at a time; each disablePickup call
	 * replaces the earlier player.
	 */
	public boolean pickupDisabled;
	public Player p;
	private Blackjack bj;
	/**
	 * Entities whose damage is cancelled; immortal adds each at most once.
	 */
	public LinkedList<Entity> immortalEntity;
	
	public Listeners(Plugin plugin) {
		bj = (Blackjack) plugin;
		immortalEntity = new LinkedList<Entity>();
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}
	
	@EventHandler
	public void OnPlayerPickup(PlayerPickupItemEvent event){
		// pickupDisabled is checked first, so p is not compared while pickup is allowed.
		if (pickupDisabled && p.equals(event.getPlayer())) event.setCancelled(true);		
	}
	
	public void disablePickup(boolean b, Player pl){
		p = pl;
		pickupDisabled = b;
	}
	
	@EventHandler
    public void OnEntityDamageEvent(EntityDamageEvent event){
		// Cancels damage to the pickup player and to protected entities; a frame that belongs to a
		// table is cancelled only if no earlier handler did so.
		if (event.getEntity().equals(p) || immortalEntity.contains(event.getEntity())){
			event.setCancelled(true);
		} else if (event.getEntity() instanceof ItemFrame){
			if (!event.isCancelled() && bj.fm.getItemFrameTable((ItemFrame)event.getEntity()) != null){
				event.setCancelled(true);
			}
		}
	}
	
	@EventHandler
    public void OnEntityDamageByEntityEvent(EntityDamageByEntityEvent event){
		if (event.getEntity().equals(p) || immortalEntity.contains(event.getEntity())){
			event.setCancelled(true);
		} else if (event.getEntity() instanceof ItemFrame){
			if (!event.isCancelled() && bj.fm.getItemFrameTable((ItemFrame)event.getEntity()) != null){
				event.setCancelled(true);
			}
		}
	}
	
	@EventHandler
    public void OnEntityDamageByBlockEvent(EntityDamageByBlockEvent event){
		if (event.getEntity().equals(p) || immortalEntity.contains(event.getEntity())){
			event.setCancelled(true);
		} else if (event.getEntity() instanceof ItemFrame){
			if (!event.isCancelled() && bj.fm.getItemFrameTable((ItemFrame)event.getEntity()) != null){
				event.setCancelled(true);
			}
		}
	}
	
	/**
	 * Null is ignored, and adding a listed entity or removing an unlisted one changes nothing.
	 */
	public void immortal(boolean b, Entity e){
		if (e == null) return;
		if (b){
			if (!immortalEntity.contains(e))
			immortalEntity.add(e);
		} else {
			if (immortalEntity.contains(e))	
			immortalEntity.remove(e);
		}		
	}
	
	public boolean isImmortal(Entity e){
		return immortalEntity.contains(e);
	}
	
	@EventHandler
	public void OnBlockBreakEvent(BlockBreakEvent event){
		Location loc = event.getBlock().getLocation();
		// Every table is checked, so a block inside any table cannot be broken.
		for (int i = 0; i < bj.fm.table.length; i++){
			if (bj.fm.table[i].containsBlock(loc)) event.setCancelled(true);
		}		
	}
	
	@EventHandler
	public void OnBlockPlaceEvent(BlockPlaceEvent event){
		Location loc = event.getBlock().getLocation();
		for (int i = 0; i < bj.fm.table.length; i++){
			if (bj.fm.table[i].containsBlock(loc)) event.setCancelled(true);
		}		
	}
	
	@EventHandler(priority = EventPriority.HIGHEST)
	public void debug (AsyncPlayerChatEvent event){
		final String[] args = event.getMessage().split(" ");
		// Matches chat starting with bj debug in any letter case, and the message is hidden from
		// chat.
		if (args.length > 1 && "bj".equalsIgnoreCase(args[0]) && "debug".equalsIgnoreCase(args[1])){
			final Player player = event.getPlayer();
			//The chat comes in on its own thread, the debug command runs on the server thread.
			bj.getServer().getScheduler().runTask(bj, new Runnable() {
				public void run() {
					bj.debug(player, args);
				}
			});
			event.setCancelled(true);
		}			
	}
	
	@EventHandler
	public void OnHangingBreakEvent(HangingBreakEvent event){
		if (event.getEntity() instanceof ItemFrame && bj.fm.getItemFrameTable((ItemFrame) event.getEntity()) != null) event.setCancelled(true);
	}
	
	@EventHandler
	public void OnHangingPlaceEvent(HangingPlaceEvent event){
		Location loc = event.getBlock().getLocation();
		for (int i = 0; i < bj.fm.table.length; i++){
			if (bj.fm.table[i].containsBlock(loc)) event.setCancelled(true);
		}
	}
	
	@EventHandler
	public void OnPlayerInteractEntityEvent(PlayerInteractEntityEvent event	){
		if (event.getRightClicked() instanceof ItemFrame){
			if (bj.fm.getItemFrameTable((ItemFrame) event.getRightClicked()) != null){
				Table t = bj.fm.getItemFrameTable((ItemFrame) event.getRightClicked());
				// Any click on a table's frame is cancelled; only the hit frame acts, and only for
				// a player seated at that table.
				if (event.getRightClicked().equals(t.hitframe)){
					int index = t.bj.getSeatIndex(event.getPlayer());
					if (index != -1){
						t.bj.Hit(index);
					}
				}
				event.setCancelled(true);
			}
		}
	}
	
	@EventHandler
	public void onPlayerInteract (PlayerInteractEvent event){
		if (event.getAction() == Action.RIGHT_CLICK_BLOCK){			
			int index = -1;	
			Location loc = event.getClickedBlock().getLocation();
			for (int i = 0; i < bj.fm.table.length; i++){				
				// If several tables contain the block, the last one checked is used.
				if (bj.fm.table[i].containsBlock(loc)) index = i;
			}
			if (index != -1){
				// Clicks on the table's wall block, matched by type id and data, do nothing.
				if (event.getClickedBlock().getTypeId() == bj.fm.table[index].wallID && event.getClickedBlock().getData() == bj.fm.table[index].wallData){
					return;
				}
				Block block = event.getClickedBlock();				
				// Any other block of the table that is not a sign stands the player's hand.
				if (!event.getClickedBlock().getType().equals(Material.WALL_SIGN)){
					int seatindex = bj.fm.table[index].bj.getSeatIndex(event.getPlayer());
					if (seatindex != -1) bj.fm.table[index].bj.Stay(seatindex);
				} else{	
					// A squared distance above 6, more than about 2.45 blocks, is too far to join.
					if (event.getPlayer().getLocation().distanceSquared(block.getLocation()) > 6) return;
					// The dealer sign is not a seat, so clicking it does nothing.
					if (!bj.fm.table[index].sign.equals(block.getState()) ){				
						if (Blackjack.getEcon().hasAccount(event.getPlayer().getName())) {
							if (bj.fm.table[index].vip && !bj.fm.isVIP(event.getPlayer())){
								event.getPlayer().sendMessage(ChatColor.RED+"You have to be a VIP to play at this table!");
								return;
							}
							Table t = bj.fm.getTable(event.getPlayer());
							// A player seated at another table leaves it before joining this one.
							if (t != null && !bj.fm.table[index].name.equals(t.name)){
								t.bj.leave(event.getPlayer());
							}
							bj.fm.table[index].bj.newPlayer(event.getPlayer(), (Sign) block.getState());
						} else {
							event.getPlayer().sendMessage(ChatColor.RED+"You don't own an economy account!");
						}
					}				
				}
			}
		}
	}
	
	//The tables keep their dealer and frames, which would be replaced by new entities when the chunk is loaded again.
	@EventHandler
	public void OnChunkUnloadEvent(ChunkUnloadEvent event){
		// The chunk stays loaded while it holds a protected entity or a table frame.
		for (Entity e : event.getChunk().getEntities()){
			if (isImmortal(e) || (e instanceof ItemFrame && bj.fm.getItemFrameTable((ItemFrame) e) != null)) event.setCancelled(true);
		}
	}
	
	@EventHandler
	public void OnPlayerQuitEvent(PlayerQuitEvent event){
		// A quitting player leaves their table, so the stake and inventory are handled as in
		// leave.
		Table t = bj.fm.getTable(event.getPlayer());
		if (t != null){
			t.bj.leave(event.getPlayer());
		}
	}
}
