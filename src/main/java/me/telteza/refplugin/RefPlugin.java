/*
 * Bukkit plugin that gives joining players a six-character referral code and lets a player redeem
 * another online player's code once, which adds a point to that referrer. Players and admins can
 * then check point totals through commands. State lives in three UUID-keyed maps that mirror
 * playerdata.yml. onEnable creates the file (from a bundled default if one exists), loads it into
 * the maps, and only then registers the join listener. onDisable and each newly generated code
 * rewrite the whole file from the maps, and that rewrite is skipped unless loading finished
 * cleanly.
 */
package me.telteza.refplugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class RefPlugin extends JavaPlugin implements Listener, TabCompleter {

    /**
     * Player UUID to that player's code, filled from the file on load and on join; unlike the
     * other maps it is created at construction rather than in onEnable.
     */
    private Map<UUID, String> referralCodes = new HashMap<>();
    /**
     * Redeemer UUID to referrer UUID; the mere presence of a key is what blocks a player from
     * redeeming a second code.
     */
    private Map<UUID, UUID> usedReferralCodes;
    /**
     * Referrer UUID to number of successful redemptions of their code; players absent from this
     * map read as 0.
     */
    private Map<UUID, Integer> referralPoints;
    private FileConfiguration playerDataConfig;
    private File playerDataFile;
    /**
     * Becomes true only when loadPlayerData reaches its end without an exception, and
     * savePlayerData refuses to write while it is false.
     */
    private boolean playerDataLoaded;

    @Override
    public void onEnable() {
        playerDataFile = new File(getDataFolder(), "playerdata.yml");
        playerDataConfig = YamlConfiguration.loadConfiguration(playerDataFile);
        usedReferralCodes = new HashMap<>();
        referralPoints = new HashMap<>();
        // The default file must be in place before loadPlayerData, which reloads this same config
        // object from disk.
        copyDefaultPlayerData();
        loadPlayerData();
        // Registering after loading means a join never sees half-filled maps.
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    /**
     * Runs only when the file is missing: it creates an empty file and then overwrites it with the
     * bundled resource. If no resource exists, the empty file stays and loading simply finds no
     * sections.
     */
    private void copyDefaultPlayerData() {
        if (!playerDataFile.exists()) {
            try {
                getDataFolder().mkdirs();
                playerDataFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            InputStream inputStream = getResource("playerdata.yml");
            if (inputStream != null) {
                try (inputStream) {
                    // REPLACE_EXISTING is required because createNewFile has already made the
                    // target file.
                    Files.copy(inputStream, playerDataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                getLogger().warning("Failed to copy default playerdata.yml from resources.");
            }
        }
    }

    @Override
    public void onDisable() {
        savePlayerData();
    }

    /**
     * The three sections are wiped and rebuilt from the in-memory maps, so the maps are the only
     * source of truth. Anything present only in the file is dropped on the next save, so a file
     * that could not be fully read is left as it is.
     */
    private void savePlayerData() {
        if (!playerDataLoaded) {
            return;
        }
        // Clearing the sections first means entries removed from the maps also disappear from disk
        // instead of lingering.
        playerDataConfig.set("players", null); // Clear previous player data
        playerDataConfig.set("usedReferralCodes", null); // Clear previous used referral codes
        playerDataConfig.set("referralPoints", null); // Clear previous referral points

        for (UUID playerUUID : referralCodes.keySet()) {
            playerDataConfig.set("players." + playerUUID.toString(), referralCodes.get(playerUUID));
        }

        for (UUID playerUUID : usedReferralCodes.keySet()) {
            playerDataConfig.set("usedReferralCodes." + playerUUID.toString(), usedReferralCodes.get(playerUUID).toString());
        }

        // createSection leaves an empty referralPoints section in the file even when the map is
        // empty.
        ConfigurationSection referralPointsSection = playerDataConfig.createSection("referralPoints");
        for (UUID playerUUID : referralPoints.keySet()) {
            referralPointsSection.set(playerUUID.toString(), referralPoints.get(playerUUID));
        }

        try {
            playerDataConfig.save(playerDataFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each known command branch returns true, so Bukkit never prints its usage text for them;
        // only unrecognised names fall through to false.
        if (command.getName().equalsIgnoreCase("referralcode")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                sender.sendMessage(ChatColor.YELLOW + "Your referral code: " + getReferralCode(player));
                return true;
            } else {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
                return true;
            }
        }

        if (command.getName().equalsIgnoreCase("referralfuse")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;

                if (args.length < 1) {
                    sender.sendMessage(ChatColor.RED + "Usage: /referralfuse <code>");
                    return true;
                }

                String code = args[0];
                UUID playerUUID = player.getUniqueId();

                // Checked before the code lookup, so an invalid attempt is not recorded and the
                // player may try again.
                if (usedReferralCodes.containsKey(playerUUID)) {
                    sender.sendMessage(ChatColor.RED + "You have already used a referral code.");
                    return true;
                }

                // The lookup only finds referrers who are online, so a valid code belonging to an
                // offline player is reported as invalid.
                Player referrer = getPlayerByReferralCode(code);
                if (referrer != null && referrer.getUniqueId().equals(playerUUID)) {
                    sender.sendMessage(ChatColor.RED + "You cannot use your own referral code.");
                } else if (referrer != null) {
                    usedReferralCodes.put(playerUUID, referrer.getUniqueId());
                    // A referrer with no entry goes from 0 to 1, and a second redeemer raises them
                    // to 2. The new totals reach the file only on the next save (disable or a new
                    // code generated on join).
                    referralPoints.put(referrer.getUniqueId(), referralPoints.getOrDefault(referrer.getUniqueId(), 0) + 1);
                    sender.sendMessage(ChatColor.GREEN + "You used " + referrer.getName() + "'s referral code.");
                } else {
                    sender.sendMessage(ChatColor.RED + "Invalid referral code.");
                }
                return true;
            } else {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
                return true;
            }
        }

        if (command.getName().equalsIgnoreCase("referralcheck")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                int points = referralPoints.getOrDefault(player.getUniqueId(), 0);
                sender.sendMessage(ChatColor.YELLOW + "Your referral points: " + points);
                return true;
            } else {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
                return true;
            }
        }

        if (command.getName().equalsIgnoreCase("referraladmincheck")) {
            // Console senders are always allowed; anyone else needs the refplugin.admincheck
            // permission.
            if (sender instanceof ConsoleCommandSender || sender.hasPermission("refplugin.admincheck")) {
                if (args.length < 1) {
                    sender.sendMessage(ChatColor.RED + "Usage: /referraladmincheck <player>");
                    return true;
                }

                String playerName = args[0];
                // Lookup by name finds online players only, so an offline player's points cannot
                // be checked through this command.
                Player player = Bukkit.getPlayer(playerName);
                if (player == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }

                int points = referralPoints.getOrDefault(player.getUniqueId(), 0);
                sender.sendMessage(ChatColor.YELLOW + player.getName() + "'s referral points: " + points);
                return true;
            } else {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
        }

        return false;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // Players already in the map keep their code; otherwise the config is consulted before a
        // new code is generated.
        if (!referralCodes.containsKey(playerUUID)) {
            String referralCode = playerDataConfig.getString("players." + playerUUID.toString());
            if (referralCode != null) {
                referralCodes.put(playerUUID, referralCode);
            } else {
                String newReferralCode;
                // Retries until the code is unused in the map; with 36 symbols over 6 positions
                // there are 2,176,782,336 possible codes, so repeats are rare.
                do {
                    newReferralCode = generateReferralCode();
                } while (referralCodes.containsValue(newReferralCode));

                referralCodes.put(playerUUID, newReferralCode);
                playerDataConfig.set("players." + playerUUID.toString(), newReferralCode);
                // Writing immediately puts the new code on disk without waiting for disable; the
                // save is skipped if loading had failed.
                savePlayerData();
            }
        }
    }

    private String getReferralCode(Player player) {
        UUID playerUUID = player.getUniqueId();
        // Returns N/A when the player has no entry.
        return referralCodes.getOrDefault(playerUUID, "N/A");
    }

    /**
     * Linear scan over every stored code, skipping players who are offline. The match ignores
     * case, so "ab12cd" finds "AB12CD", and the first hit in HashMap order wins.
     */
    private Player getPlayerByReferralCode(String code) {
        for (UUID playerUUID : referralCodes.keySet()) {
            Player player = Bukkit.getPlayer(playerUUID);
            if (player != null && referralCodes.get(playerUUID).equalsIgnoreCase(code)) {
                return player;
            }
        }
        return null;
    }

    private String generateReferralCode() {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Math.random() is in [0,1), so scaling by 36 and truncating gives an index from 0 to
            // 35.
            int index = (int) (Math.random() * characters.length());
            code.append(characters.charAt(index));
        }
        return code.toString();
    }

    /**
     * Any exception, such as a malformed UUID key, stops the rest of the loading. The maps keep
     * whatever was read before it, and nothing is saved over the file.
     */
    private void loadPlayerData() {
        try {
            // Reloads from disk so a default file copied after onEnable's first load is picked up.
            playerDataConfig.load(playerDataFile);

            ConfigurationSection playerDataSection = playerDataConfig.getConfigurationSection("players");
            if (playerDataSection != null) {
                for (String playerUUID : playerDataSection.getKeys(false)) {
                    // A key that is not a valid UUID throws here and ends the whole load, leaving
                    // playerDataLoaded false.
                    UUID uuid = UUID.fromString(playerUUID);
                    String referralCode = playerDataSection.getString(playerUUID);
                    referralCodes.put(uuid, referralCode);
                }
            }

            ConfigurationSection usedReferralCodesSection = playerDataConfig.getConfigurationSection("usedReferralCodes");
            if (usedReferralCodesSection != null) {
                for (String playerUUID : usedReferralCodesSection.getKeys(false)) {
                    UUID uuid = UUID.fromString(playerUUID);
                    String referrerUUID = usedReferralCodesSection.getString(playerUUID);
                    // Entries whose value is not a string are skipped, but their key has already
                    // been parsed as a UUID.
                    if (referrerUUID != null) {
                        usedReferralCodes.put(uuid, UUID.fromString(referrerUUID));
                    }
                }
            }

            ConfigurationSection referralPointsSection = playerDataConfig.getConfigurationSection("referralPoints");
            if (referralPointsSection != null) {
                for (String playerUUID : referralPointsSection.getKeys(false)) {
                    UUID uuid = UUID.fromString(playerUUID);
                    int points = referralPointsSection.getInt(playerUUID);
                    referralPoints.put(uuid, points);
                }
            }

            // Load referral points for offline players
            for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
                UUID playerUUID = offlinePlayer.getUniqueId();
                if (!referralPoints.containsKey(playerUUID)) {
                    int points = playerDataConfig.getInt("referralPoints." + playerUUID);
                    referralPoints.put(playerUUID, points);
                }
            }
            playerDataLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().warning("Failed to read playerdata.yml, so it will not be saved.");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning null leaves argument completion to Bukkit's default behaviour.
        return null;
    }
}
