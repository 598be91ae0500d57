/*
 * Defines the two license consumer kinds, server-based and user-based. Each pairs a short name
 * with a longer info text, both computed once at interface initialisation from long arrays.
 */
package com.garbelia.license.content;

import de.schlichtherle.util.ObfuscatedString;

public interface ConsumerTypes {
    String SERVER_BASED = new ObfuscatedString(new long[] { -4546147277565851046L, -686796141010342029L }).toString();
    String USER_BASED = new ObfuscatedString(new long[] { -359133739041022962L, -7186874324037717577L }).toString();
    String USER_BASED_INFOS = new ObfuscatedString(new long[] { -5881222745200798702L, 3226210133962149542L, -6918312870325436443L,
            6729043928120157920L, -6884886081506038141L, 5166357807438580564L, 2211121687905403808L, 5239111032531449510L, 1789475082740141142L,
            2658811057232174595L, -8794273502636068045L, 5914216880879905460L, 4283213438455155990L, 4755006404647069727L, 6791250118953503643L })
            .toString();
    String SERVER_BASED_INFOS = new ObfuscatedString(new long[] { 1112084490741706123L, -6645917729222144449L, 8940942222704322936L,
            906794702720898126L, -8738329303313307618L, -8915160429785134036L, 1480923229941674011L, 4752516110854537419L, 212778494419337903L,
            7542335777090925160L, -5904646873585888640L, 7579083442157213408L, -4614579185405581575L, 2060522806687030824L, 6059994416186551688L })
            .toString();

    /**
     * These must stay below the strings they use, because interface fields initialise in textual
     * order. Both pass the same final value, 1.
     */
    public static final ConsumerType CONSUMER_SERVER = new ConsumerType(SERVER_BASED, SERVER_BASED_INFOS, 1);
    public static final ConsumerType CONSUMER_USER = new ConsumerType(USER_BASED, USER_BASED_INFOS, 1);

}
