// Stand-in for the account library's player profile: the id and name of a player.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
