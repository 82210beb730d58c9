package dk.ixmerex.foldersync.database.repo

import dk.ixmerex.foldersync.database.model.Favorite

/** The file manager's bookmarked folders. */
interface FavoritesRepo {
    fun getFavorites(): List<Favorite>

    fun getFavorite(id: Int): Favorite?

    /** Inserts (id 0) or updates [favorite]; returns it with its id set. */
    fun upsertFavorite(favorite: Favorite): Favorite

    fun deleteFavorite(favorite: Favorite)
}
