/*
 * Stores favourites as a thin layer over OrmLiteRepo. Reads come from find and all, with the list
 * ordered by name and then id; writes go through save and remove.
 */
package dk.ixmerex.android.foldersync.lib.database.repo

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.foldersync.database.model.Favorite
import dk.ixmerex.foldersync.database.repo.FavoritesRepo

/** The file manager's favourites in SQLite, by name. */
class OrmLiteFavoritesRepo(daoService: DaoService) :
    OrmLiteRepo<Favorite, Int>(daoService, Favorite::class.java),
    FavoritesRepo {
    override fun getFavorites(): List<Favorite> = all("name")

    override fun getFavorite(id: Int): Favorite? = find(id)

    override fun upsertFavorite(favorite: Favorite): Favorite = save(favorite)

    override fun deleteFavorite(favorite: Favorite) = remove(favorite)
}
