/*
 * Gson model for the server reply; the AdActivity array fills playstorelist, which starts empty,
 * so a missing key gives an empty list.
 */
package photoeditor.fishlens.adview;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PlayStoreResponse {

    @SerializedName("AdActivity") public ArrayList<PlayStore> playstorelist=new ArrayList<>();
    
    public class PlayStore{
		public String name;
		public String app_id;
		public String image;
		public String link;
		public String desc;

    }
}
