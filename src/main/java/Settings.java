/**
 * Static accessors for app settings kept in one PersistentCache opened when the class loads; most
 * getters pass a default value. init wipes the token and some stores when the schema marker
 * differs from 4.1.2, and runs a one-time migration. needsVersionUpdate is true when the client id
 * or saved version is missing, or when the version differs from the app's. isLes reads mode gosles
 * (0 off, 1 on, other by platform state); with ads enabled a stored les flag overrides modes 1 and
 * other, and the answer is cached until setLes. getMaxLength gives 100 while suspended, else 20.
 */
public final class Settings
{
    public static final PersistentCache store = PersistentCache.getInstance("twogo3.5", true, true);
    private static int cachedLes = -1;

    public static String getVersionString()
    {
        return "v" + AppServices.getAppProperty("MIDlet-Version");
    }

    public static final String getServerName()
    {
        return AppServices.getAppPropertyOr("b", "");
    }

    /**
     * Returns early while a progress screen shows, for an alert that is off, or when the device is
     * muted; only the muted check comes after the vibration.
     */
    public static void playAlert(int alertType, int clip)
    {
        ProgressScreen progress = ProgressScreen.getInstance();

        if (progress.isShown() || !DeviceInfo.isAlertEnabled(alertType))
        {
            return;
        }

        if (DeviceInfo.isAlertEnabled(8))
        {
            AppServices.getAppHost().vibrate2(600);
        }

        if (DeviceInfo.isMuted())
        {
            return;
        }

        AppServices.playAlertClip(clip);
    }

    public static void exitApp()
    {
        AppServices.getAppHost().exitApp();
    }

    public static long getClientId()
    {
        String id = store.getString("ctid");

        if (id == null)
        {
            return -1L;
        }
        else
        {
            return Long.parseLong(id.trim());
        }
    }

    public static void setClientId(long id)
    {
        store.setLong("ctid", id);
    }

    public static boolean needsVersionUpdate()
    {
        long ctid = getClientId();
        String version = store.getString("version");

        return ctid == -1L || version == null || !version.equals(getVersionString());
    }

    public static void saveVersion()
    {
        String version = store.getString("version");

        if (version == null || !version.equals(getVersionString()))
        {
            store.setString("version", getVersionString());
        }
    }

    public static void setMaxActiveRooms(int count)
    {
        store.setInt("maxactiverooms", count);
    }

    public static void setMaxRoomsListing(int count)
    {
        store.setInt("maxroomslisting", count);
    }

    public static void setMaxRoomsDecay(int count)
    {
        store.setInt("maxroomsdecay", count);
    }

    public static int getMaxRoomsListing()
    {
        int num = store.getIntOrPut("maxroomslisting", 3);

        if (AppServices.getPlatform().isLandscape() && num <= 10)
        {
            return 10;
        }

        return num;
    }

    public static int getMaxRoomsDecay()
    {
        return store.getIntOrPut("maxroomsdecay", 3000);
    }

    public static void setSk1(int type)
    {
        store.setInt("SK1", type);
    }

    public static int getSk1()
    {
        return store.getIntOrPut("SK1", 0);
    }

    public static void setSk2(int type)
    {
        store.setInt("SK2", type);
    }

    public static int getSk2()
    {
        return store.getIntOrPut("SK2", 0);
    }

    public static void setSkb(int type)
    {
        store.setInt("SKB", type);
    }

    public static int getSkb()
    {
        return store.getIntOrPut("SKB", 0);
    }

    public static int getProfilePicRes()
    {
        return store.getIntOrPut("profpicres", 0);
    }

    public static void setProfilePicRes(int res)
    {
        store.setInt("profpicres", res);
    }

    /**
     * The store's free size, as text.
     */
    public static String getStoreFreeSize()
    {
        return String.valueOf(store.getFreeSize());
    }

    public static void setSockRmsAddr(String addr)
    {
        store.setString("sockRMSAddr", addr);
    }

    public static String getSockRmsAddr()
    {
        String s = store.getStringOrPut("sockRMSAddr", "");

        return s;
    }

    public static void setRes(String res)
    {
        store.setString("res", res);
    }

    public static String getRes()
    {
        return store.getString("res");
    }

    public static int getSkClear()
    {
        return store.getIntOrPut("SK_CLEAR", 0);
    }

    public static int getSkSpace()
    {
        return store.getIntOrPut("SK_SPACE", 0);
    }

    public static int getSkTextMode()
    {
        return store.getIntOrPut("SK_TEXTMODE", 0);
    }

    public static PersistentCache getStore()
    {
        return store;
    }

    public static void setLeso(boolean leso)
    {
        store.setBoolean("leso", leso);
    }

    public static boolean getLeso()
    {
        return store.getBooleanOrPut("leso", false);
    }

    public static final void setLes(boolean les)
    {
        store.setBoolean("les", les);
        cachedLes = les ? 1 : 0;
    }

    public static final boolean isLes()
    {
        int les = store.getIntOrPut("gosles", 2);

        if (DeviceInfo.isAdsEnabled())
        {
            if (cachedLes == -1)
            {
                switch (les)
                {
                    case 0:
                        cachedLes = 0;
                        break;

                    case 1:
                    {
                        String s = store.getString("les");

                        if (s == null)
                        {
                            cachedLes = 1;
                            break;
                        }

                        cachedLes = store.getBooleanOrPut("les", false) ? 1 : 0;

                        break;
                    }

                    default:
                    {
                        String s = store.getString("les");

                        if (s == null)
                        {
                            cachedLes = AppServices.getPlatform().isInitialized() ? 1 : 0;
                            break;
                        }

                        cachedLes = store.getBooleanOrPut("les", false) ? 1 : 0;

                        break;
                    }
                }
            }

            return cachedLes == 1;
        }
        else
        {
            switch (les)
            {
                case 0:
                {
                    return false;
                }

                case 1:
                {
                    return true;
                }

                default:
                {
                    return AppServices.getPlatform().isInitialized();
                }
            }
        }
    }

    public static void setGosLes(int les)
    {
        store.setInt("gosles", les);
    }

    public static void setCc(String cc)
    {
        store.setString("cc", cc);
    }

    public static String getCc()
    {
        return store.getStringOrPut("cc", "");
    }

    /**
     * The three contact-state settings the server sends after login (ACS).
     */
    public static void setContactStateOnline(int state)
    {
        store.setInt("csonline", state);
    }

    public static void setContactStateAway(int state)
    {
        store.setInt("csaway", state);
    }

    public static void setContactStateOffline(int state)
    {
        store.setInt("csoffline", state);
    }

    /**
     * Set once the prestart animation has played to its end (ANIT).
     */
    public static void markPrestartSeen()
    {
        store.setBoolean("prestartseen", true);
    }

    /**
     * With the animation off, a new style is applied as soon as its spec arrives (SPX).
     */
    public static boolean isAnimationEnabled()
    {
        return store.getBooleanOrPut("animation", false);
    }

    public static void init()
    {
        if (!"4.1.2".equals(store.getString("dbv")))
        {
            RosterStore.saveToken(null);

            PersistentCache.deleteStore("pmfat");
            PersistentCache.deleteStoresWithPrefix("hm_");
            store.setString("dbv", "4.1.2");
        }

        if (!isMigrated())
        {
            DeviceInfo.clearLegacyStores();
            markMigrated();
        }
    }

    private static boolean isMigrated()
    {
        return store.getBooleanOrPut("migrate", false);
    }

    private static void markMigrated()
    {
        store.setBoolean("migrate", true);
    }

    public static int getMaxLength()
    {
        if (AppServices.getPlatform().isSuspended())
        {
            return 100;
        }
        else
        {
            return 20;
        }
    }
}
