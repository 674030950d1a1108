/*
 * Holds one history row as strings, filled once through the constructor by ListHistory and read by
 * the adapter through getters, with no setters. is_buka is "1" or "0" as computed on the client,
 * distance already includes " Km", location is "lat,lng", and jasa_desc is the raw JSON array
 * string parsed on each bind.
 */
package id.miroto.client.pesan_makanan.list_history;

public class ListHistoryModel {
	private String id, nama_kuliner, alamat, is_buka, hari_kerja, jam_buka, jam_tutup, distance, location, image, rating, kabupaten, order_time, jasa_desc;
	
	/**
	 * All parameters are Strings, so arguments swapped in the caller still compile; the order must
	 * match the call in ListHistory.add_to_adapter.
	 */
	public ListHistoryModel(String id, String nama_kuliner, String alamat, String is_buka, String hari_kerja, String jam_buka, String jam_tutup, String distance, String location, String image, String rating, String kabupaten, String order_time, String jasa_desc) {
		this.id = id;
		this.nama_kuliner = nama_kuliner;
		this.alamat = alamat;
		this.is_buka = is_buka;
		this.hari_kerja = hari_kerja;
		this.jam_buka = jam_buka;
		this.jam_tutup = jam_tutup;
		this.distance = distance;
		this.location = location;
		this.image = image;
		this.rating = rating;
		this.kabupaten = kabupaten;
		this.order_time = order_time;
		this.jasa_desc = jasa_desc;
	}
	
	public String getId() {
		return id;
	}
	
	public String getNama_kuliner() {
		return nama_kuliner;
	}
	
	public String getAlamat() {
		return alamat;
	}
	
	public String getIs_buka() {
		return is_buka;
	}
	
	public String getHari_kerja() {
		return hari_kerja;
	}
	
	public String getJam_buka() {
		return jam_buka;
	}
	
	public String getJam_tutup() {
		return jam_tutup;
	}
	
	public String getDistance() {
		return distance;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getImage() {
		return image;
	}
	
	public String getRating() {
		return rating;
	}
	
	public String getKabupaten() {
		return kabupaten;
	}

	public String getOrder_time() {
		return order_time;
	}

	public String getJasa_desc() {
		return jasa_desc;
	}
}
