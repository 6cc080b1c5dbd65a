/*
 * Holds the access settings of one data item (an owner id, a public ACE, per-user and per-group
 * ACE maps, and named custom strings) and turns them into bytes and back in a full or a lite
 * layout. toBytes and fromBytes must walk the same order: the owner (full only), a flag byte and
 * the public ACE, the user ACL, the group ACL, the custom items, then a trailing owner flag (lite
 * only). The update methods merge incoming entries against stored ones by timestamp. The
 * permission queries combine the public ACE, the per-user ACL and ownership into a decision.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nonnull;

import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

class PrivDataProperty {
	/**
	 * Any of the three maps may be null. A null map and an empty map encode identically as a count
	 * of 0, and that count decodes back as null.
	 */
	public static class DataProperty implements Cloneable {
		private Dtuid owner;
		private Ace publicAce;
		private Map<Dtuid, Ace> permittedUserAcl;
		private Map<Dtuid, Ace> groupAcl;
		private Map<String, Custom> custom;
		
		/**
		 * Stores the given map references as they are, so later changes made through the caller's
		 * maps show up here.
		 */
		public DataProperty(Dtuid owner, Ace publicAce, Map<Dtuid, Ace> permittedUserAcl, Map<Dtuid, Ace> groupAcl,
				Map<String, Custom> custom) {
			this.owner = Dtuid.nullOne;
			this.owner = owner;
			this.publicAce = publicAce;
			this.permittedUserAcl = permittedUserAcl;
			this.groupAcl = groupAcl;
			this.custom = custom;
		}
		
		public DataProperty(Dtuid dtuid, Ace ace) {
			this(dtuid, ace, null, null);
		}
		
		public DataProperty(Dtuid dtuid, Ace ace, Map<Dtuid, Ace> permittedUserAcl,
				Map<Dtuid, Ace> groupAcl) {
			this(dtuid, ace, permittedUserAcl, groupAcl, null);
		}
		
		
		/**
		 * Builds an instance with the null owner and no ACL or custom maps, whose public ACE
		 * carries ALL_READ_WRITE_LOGIN_READ_WRITE stamped with Timestamp.oldest.
		 */
		static DataProperty createForTest() {
			Ace pace = new Ace(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE, Timestamp.oldest);
			return new DataProperty(Dtuid.nullOne, pace);
		}
		
		
		/**
		 * Writes the entry count, then each id and its permission code, adding the timestamp only
		 * in the full layout. For example, one entry in lite form is the count 1, the id and one
		 * code.
		 */
		private static void encodeAcl(Serializer s, Map<Dtuid, Ace> acl, boolean versionLite) {
			if (acl != null) {
				
				s.write(acl.size());
				for(Dtuid id : acl.keySet()) {
					s.write(id);
					
					Ace ace = acl.get(id);
					s.write(ace.getCode());
					
					if(versionLite == false) {
						s.write(ace.getTimestamp());
					}
				}
			} else {
				s.write(0);
			}
		}
		
		/**
		 * Uses the same layout as encodeAcl, with the key and config string per item and the
		 * timestamp only in the full layout.
		 */
		private static void encodeCustom(Serializer s, Map<String, Custom> custom, boolean versionLite) {
			if (custom != null) {
				s.write(custom.size());
				for (String key: custom.keySet()) {
					s.write(key);
					s.write(custom.get(key).config);
					if(versionLite == false) {
						s.write(custom.get(key).ts);
					}
				}
			} else {
				s.write(0);
			}
		}
		
		/**
		 * Reads fields in exactly the order toBytes writes them. In the lite layout the owner
		 * starts as the null id and is replaced only if the trailing owner flag is present.
		 */
		static DataProperty fromBytes(byte[] bytes, boolean versionLite) {
			Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
			
			Dtuid owner = Dtuid.nullOne;
			if(versionLite == false) {
				owner = d.readDtuid();
			}
			// A flag byte of 1 means a public ACE follows. Any other value leaves publicAce null.
			Ace publicAce = (d.readByte() == 1) ? d.readPublicAce() : null;
			Map<Dtuid, Ace> permittedUserAcl = decodeAcl(d, versionLite);
			Map<Dtuid, Ace> groupAcl = decodeAcl(d, versionLite);
			Map<String, Custom> custom = decodeCustom(d, versionLite);
			
			// A null result, from the full layout or from a missing or unset trailing flag, keeps
			// the owner already chosen above.
			Dtuid ownerDecoded = decodeOwner(d, versionLite);
			owner = (ownerDecoded != null ? ownerDecoded : owner);
			
			return new DataProperty(owner, publicAce, permittedUserAcl, groupAcl, custom);
		}
		
		
		// In the lite format the owner, if present, trails the custom items.
		private static Dtuid decodeOwner(Deserializer d, boolean versionLite) {
			// In the full layout the owner was read at the head, so nothing trails the custom
			// items.
			if(versionLite == false) {
				return null;
			}
			// Lite input that ends right after the custom items still decodes, with no owner.
			if(d.hasMore() == false) {
				return null;
			}
			if(d.readByte() != 1) {
				return null;
			}
			return d.readDtuid();
		}

		/**
		 * A count of zero or less yields null rather than an empty map. Full-layout entries read a
		 * complete ACE with its timestamp.
		 */
		private static Map<Dtuid, Ace> decodeAcl(Deserializer d, boolean versionLite) {
			Map<Dtuid, Ace> acl = null;

			int aceCnt = d.readInt();
			if (aceCnt > 0) {
				acl = new HashMap<Dtuid, Ace>();
				for (int i = 0; i < aceCnt; i++) {
					Dtuid udtuid = d.readDtuid();
					
					Ace ace;
					if(versionLite == false) {
						ace = d.readAce();
					} else {
						// Lite entries hold only a permission code byte, so each ACE is rebuilt
						// stamped with Timestamp.oldest.
						FullPermission p = FullPermission.fromCode(d.readByte());
						ace = new Ace(p, Timestamp.oldest);
					}
					acl.put(udtuid, ace);
				}
			}

			return acl;
		}
		
		/**
		 * Same shape as decodeAcl: each item is a key and a config string. In the lite layout
		 * every item gets Timestamp.oldest.
		 */
		private static Map<String, Custom> decodeCustom(Deserializer d, boolean versionLite) {
			Map<String, Custom> custom = null;
			
			int itemCnt = d.readInt();
			if (itemCnt > 0) {
				custom = new HashMap<String, Custom>();
				for (int i=0; i < itemCnt; i++) {
					String id = d.readString();
					String item = d.readString();
					Timestamp ts = (versionLite == false) ? d.readTimestamp() :
						Timestamp.oldest;
					
					Custom c = new Custom(item, ts);
					custom.put(id, c);
				}
			}
			return custom;
		}
		
		
		/**
		 * Full layout: owner, public ACE flag and ACE, user ACL, group ACL and custom items, all
		 * with timestamps. Lite layout: the same middle part without ACL and custom timestamps,
		 * then the owner flag and the owner.
		 */
		byte[] toBytes(boolean versionLite) {
			Serializer s = SerializerBuilder.getDefault();
			if(versionLite == false) {
				s.write(owner);
			}
			
			if(publicAce != null) {
				s.write((byte) 1);
				s.write(publicAce);
			} else {
				s.write((byte) 0);
			}
			
			encodeAcl(s, permittedUserAcl, versionLite);
			encodeAcl(s, groupAcl, versionLite);
			encodeCustom(s, custom, versionLite);
			encodeOwner(s, owner, versionLite);
			
			return s.finish();
		}	
		
		
		/**
		 * Lite only: writes flag 1 followed by the id, or flag 0 when owner is null.
		 */
		private void encodeOwner(Serializer s, Dtuid owner, boolean versionLite) {
			if(versionLite == false) {
				return;
			}
			if(owner != null) {
				s.write((byte)1);
				s.write(owner);
			} else {
				s.write((byte)0);
			}
		}
		
		
		/**
		 * Returns READ_WRITE if the caller is master or owner, if the public ACE grants write to
		 * all users (or to login users and the caller is not anonymous), or if the caller's user
		 * entry is READ_WRITE. Otherwise the same checks for read give READ, and otherwise NONE.
		 * The group ACL is not consulted. Example: anonymous caller, no public ACE, user entry
		 * READ gives READ.
		 */
		public FullPermission getPermission(Dtuid udtuid, UserType userType) {
			PublicPermission pacep = publicAce != null ? PublicPermission.fromCode(publicAce.getCode()) : null;
			Ace userace = permittedUserAcl != null ? permittedUserAcl.get(udtuid) : null;
			FullPermission userp = userace != null ? FullPermission.fromCode(userace.getCode()) : null;
			boolean isMaster = userType.equals(UserType.MASTER) ? true : false;
			// The owner comparison calls equals on owner, so owner must be non-null here.
			boolean isOwner = (!isMaster && owner.equals(udtuid) ? true : false);
			boolean isLoginUser = userType.equals(UserType.ANONYMOUS) ? false : true;
			
			if (isMaster || isOwner || (pacep != null && pacep.hasAllUsersWritePermission()) 
					|| (isLoginUser && pacep != null && pacep.hasAllLoginUsersWritePermission()) 
					|| userp == FullPermission.READ_WRITE) {
				return FullPermission.READ_WRITE;
			} else if((pacep != null && pacep.hasAllUsersReadPermission())
					|| (isLoginUser && pacep != null && pacep.hasAllLoginUsersReadPermission())
					|| userp == FullPermission.READ) {
				return FullPermission.READ;
			} else {
				return FullPermission.NONE;
			}
		}
		
		/**
		 * Checks in order: master, public read for all users, public read for login users when the
		 * caller is not anonymous, any user entry other than NONE, then ownership. The group ACL
		 * is not consulted.
		 */
		public boolean isReadable(Dtuid udtuid, UserType userType) {
			if (userType.equals(UserType.MASTER)) {
				return true;
			}
			
			if(publicAce != null) {
				PublicPermission pace =PublicPermission.fromCode(publicAce.getCode());
				if(pace.hasAllUsersReadPermission()) {
					return true;
				}
				if(pace.hasAllLoginUsersReadPermission() && !userType.equals(UserType.ANONYMOUS)) {
					return true;
				}
			}
			
			if(permittedUserAcl != null) {
				Ace ace = permittedUserAcl.get(udtuid);
				if(ace != null) {
					FullPermission p = FullPermission.fromCode(ace.getCode());
					if(p != FullPermission.NONE) {
						return true;
					}
				}
			}
			boolean isOwner = (owner.equals(udtuid) ? true : false);
			if (isOwner) {
				return true;
			}
			
			
			return false;
		}
		
		/**
		 * Same order as isReadable, but the user entry must be READ_WRITE.
		 */
		public boolean isWritable(Dtuid udtuid, UserType userType) {
			if (userType.equals(UserType.MASTER)) {
				return true;
			}
			if(publicAce != null) {
				PublicPermission ace = PublicPermission.fromCode(publicAce.getCode());
				if(ace.hasAllUsersWritePermission()) {
					return true;
				} else if(ace.hasAllLoginUsersWritePermission() && !userType.equals(UserType.ANONYMOUS)) {
					return true;
				}
			}
			
			if(permittedUserAcl != null) {
				Ace ace = permittedUserAcl.get(udtuid);
				if(ace != null) {
					FullPermission p = FullPermission.fromCode(ace.getCode());
					if(p == FullPermission.READ_WRITE) {
						return true;
					}
				}
			}

			boolean isOwner = (owner.equals(udtuid) ? true : false);
			if (isOwner) {
				return true;
			}	

			return false;
		}
		
		/**
		 * A non-null ts overwrites the timestamp on newAce itself. A first public ACE is stored
		 * outright; otherwise Ace.update decides whether the stored one changes.
		 */
		public boolean updatePublicAce(Ace newAce, Timestamp ts) {
			if(newAce == null) {
				return false;
			}
			if( ts != null) {
				newAce.setTimestamp(ts);
			}
			
			if(publicAce == null) {
				publicAce = new Ace(PublicPermission.fromCode(newAce.getCode()), newAce.getTimestamp());
				return true;
			} else {
				return publicAce.update(PublicPermission.fromCode(newAce.getCode()), newAce.getTimestamp());
			}
		}
		
		
		/**
		 * Applies each entry through updatePermittedUserAce, stamping it with ts when given, then
		 * removes the rejected ids from adds. Afterwards adds holds only the accepted entries.
		 * Example: adds {a, b} with b rejected leaves {a} and returns true.
		 */
		public boolean updatePermittedUserAcl(Map<Dtuid, Ace> adds, Timestamp ts) {
			if (adds == null) {
				return false;
			}
			
			List<Dtuid> rollbackUpdates = new ArrayList<Dtuid>();
			for(Dtuid dtuid : adds.keySet()) {
				Ace ace = adds.get(dtuid);

				if(ts != null) {
					ace.setTimestamp(ts);
				}
				
				boolean res = updatePermittedUserAce(dtuid, FullPermission.fromCode(ace.getCode()), ace.getTimestamp());
				if(!res) {
					rollbackUpdates.add(dtuid);
				}
			}
			// Removal waits until after the loop, because removing from adds while iterating its
			// keySet would throw ConcurrentModificationException.
			for(Dtuid dtuid : rollbackUpdates) {
				adds.remove(dtuid);
			}
			
			return (adds.size() > 0) ? true : false;
		}
		
		/**
		 * Creates the map on first use. An unknown id is inserted and accepted; an existing entry
		 * is left to Ace.update.
		 */
		boolean updatePermittedUserAce(Dtuid dtuid, FullPermission p, Timestamp ts) {
			if(this.permittedUserAcl == null) {
				this.permittedUserAcl = new HashMap<Dtuid, Ace>();
			}
			
			Ace oldAce = this.permittedUserAcl.get(dtuid);
			if(oldAce != null) {
				return oldAce.update(p, ts);
			} else {
				this.permittedUserAcl.put(dtuid, new Ace(p, ts));
				return true;
			}
		}
		
		/**
		 * Same merge-and-prune pattern as updatePermittedUserAcl, applied to the group ACL.
		 */
		public boolean updateGroupAcl(Map<Dtuid, Ace> adds, Timestamp ts) {
			if (adds == null) {
				return false;
			}
			
			List<Dtuid> rollbackUpdates = new ArrayList<Dtuid>();
			for(Dtuid dtuid : adds.keySet()) {
				Ace ace = adds.get(dtuid);
				if(ts != null) {
					ace.setTimestamp(ts);
				}
				
				boolean res = updateGroupAce(dtuid, FullPermission.fromCode(ace.getCode()), ace.getTimestamp());
				if(!res) {
					rollbackUpdates.add(dtuid);
				}
			}
			for(Dtuid dtuid : rollbackUpdates) {
				adds.remove(dtuid);
			}
			
			return (adds.size() > 0) ? true : false;
		}
		
		/**
		 * Creates the group map on first use. A new id is always accepted; an existing one defers
		 * to Ace.update.
		 */
		boolean updateGroupAce(Dtuid dtuid, FullPermission p, Timestamp ts) {
			if(this.groupAcl == null) {
				this.groupAcl = new HashMap<Dtuid, Ace>();
			}
			
			Ace oldAce = this.groupAcl.get(dtuid);
			if(oldAce != null) {
				return oldAce.update(p, ts);
			} else {
				this.groupAcl.put(dtuid, new Ace(p, ts));
				return true;
			}
		}
		
		
		/**
		 * Same merge-and-prune pattern for custom items. Items that Custom.update rejects are
		 * removed from newItems.
		 */
		public boolean updateCustom(Map<String, Custom> newItems, Timestamp ts) {
			if (newItems == null) {
				return false;
			}
			
			List<String> rollbackItems = new ArrayList<String>();
			for(String key : newItems.keySet()) {
				Custom c = newItems.get(key);
				if(ts != null) {
					c.setTimestamp(ts);
				}
				
				boolean res = updateCustomItem(key, c.config, c.ts);
				if(!res) {
					rollbackItems.add(key);
				}
			}
			for(String item : rollbackItems) {
				newItems.remove(item);
			}
			
			return (newItems.size() > 0) ? true : false;
		}
		
		/**
		 * A new key is inserted unconditionally. An existing key changes only when the given ts is
		 * strictly later, so an equal timestamp returns false.
		 */
		boolean updateCustomItem(String key, String item, Timestamp ts) {
			if (this.custom == null) {
				this.custom = new HashMap<String, Custom>();
			}
			
			Custom customItem = this.custom.get(key);
			if (customItem != null) {
				return customItem.update(item, ts);
			} else {
				this.custom.put(key, new Custom(item, ts));
				return true;
			}
		}
		
		/**
		 * Rejects null and the null id. setOwner below applies no such check.
		 */
		public boolean updateOwner(Dtuid newOwner) {
			if(newOwner == null || newOwner.equals(Dtuid.nullOne)) {
				return false;
			}
			setOwner(newOwner);
			return true;
		}
		
		public Dtuid getOwner() {
			return owner;
		}
		
		
		public void setOwner(Dtuid owner) {
			this.owner = owner;
		}
		
		
		public Ace getPublicAce() {
			return publicAce;
		}

		public Map<Dtuid, Ace> getPermittedUserAcl() {
			return permittedUserAcl;
		}

		public Map<Dtuid, Ace> getGroupAcl() {
			return groupAcl;
		}

		public Map<String, Custom> getCustom() {
			return custom;
		}
		
		/**
		 * Returns the config string, or null when there is no custom map or no such key.
		 */
		public String getCustom(String key) {
			if(this.custom == null) {
				return null;
			} else {
				Custom c = custom.get(key);
				return (c == null) ? null : c.config;
			}
		}
		

		@Override
		public String toString() {
			return "{"
					+ "owner=" + owner 
					+ ", publicAce=" + publicAce
					+ ", permittedUserAcl="
					+ permittedUserAcl + ", groupAcl=" + groupAcl + ", custom=" + custom
					+ "}";
		}
		
		/**
		 * The owner reference and the map keys are shared with the copy, while the public ACE is
		 * cloned.
		 */
		@Override
		public DataProperty clone() {
			
			// Each ACE and custom item is copied per entry, so the clone's maps are separate HashMaps
			// from this object's.
			Map<Dtuid, Ace> permittedUserAclclone = null;
			if (permittedUserAcl != null) {
				permittedUserAclclone = new HashMap<Dtuid, Ace>();
				for (Entry<Dtuid, Ace> e : permittedUserAcl.entrySet()) {
					permittedUserAclclone.put(e.getKey(), e.getValue().clone());
				}
			}

			Map<Dtuid, Ace> groupAclclone = null;
			if (groupAcl != null) {
				groupAclclone = new HashMap<Dtuid, Ace>();
				for (Entry<Dtuid, Ace> e : groupAcl.entrySet()) {
					groupAclclone.put(e.getKey(), e.getValue().clone());
				}
			}
			
			Map<String, Custom> customclone = null;
			if (custom != null) {
				customclone = new HashMap<String, Custom>();
				for (Entry<String, Custom> e : custom.entrySet()) {
					customclone.put(e.getKey(), new Custom(e.getValue().config, e.getValue().ts));
				}
			}

			return new DataProperty(owner, publicAce != null ? publicAce.clone() : null, permittedUserAclclone, groupAclclone, customclone);
		}

		
		/**
		 * Compares all five fields, so owner must be non-null. Custom entries compare through
		 * Custom.equals on config and timestamp.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof DataProperty))
				return false;

			DataProperty that = (DataProperty) o;
			
			if(!this.owner.equals(that.owner)) {
				return false;
			}

			if (this.publicAce != null) {
				if(!this.publicAce.equals(that.publicAce)) {
					return false;
				}
			} else if (that.publicAce != null) {
				return false;
			}
			
			if (this.permittedUserAcl != null ? !this.permittedUserAcl.equals(that.permittedUserAcl)
					: that.permittedUserAcl != null) {
				return false;
			}

			if (this.groupAcl != null ? !this.groupAcl.equals(that.groupAcl) : that.groupAcl != null) {
				return false;
			}

			if (this.custom != null ) {
				if (that.custom == null || !this.custom.entrySet().equals(that.custom.entrySet())) {
					return false;
				}
			} else if(that.custom != null) {
				return false;
			}
			
			
			return true;
		}

		/**
		 * Folds the owner and the four nullable fields with multiplier 31, counting null as 0.
		 */
		@Override
		public int hashCode() {
			int result = owner.hashCode();
			result = 31 * result + (publicAce != null ? publicAce.hashCode() : 0);
			result = 31 * result + (permittedUserAcl != null ? permittedUserAcl.hashCode() : 0);
			result = 31 * result + (groupAcl != null ? groupAcl.hashCode() : 0);
			result = 31 * result + (custom != null ? custom.hashCode(): 0);
			return result;
		}
		
	}
	
	/**
	 * A config string paired with the timestamp that decides whether a later write may replace it.
	 */
	public static class Custom {
		public String config;
		public Timestamp ts;
		
		public Custom(@Nonnull String config, @Nonnull Timestamp ts) {
			this.config = config;
			this.ts = ts;
		}

		/**
		 * Replaces both fields only when the stored ts compares below the new one. An equal or
		 * older ts returns false and changes nothing.
		 */
		public boolean update(String config, Timestamp ts) {
			if (this.ts.compareTo(ts) < 0) {

				this.config = config;
				this.ts = ts;
				return true;
			}
			return false;
		}
		
		public void setTimestamp(Timestamp ts) {
			this.ts = ts;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			}
			if(!(obj instanceof Custom)) {
				return false;
			}
			Custom c = (Custom) obj;
			if(!this.config.equals(c.config) || !this.ts.equals(c.ts)) {
				return false;
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			// Every Custom hashes to the same value, which keeps hashing consistent with equals
			// whatever the fields hold.
			return -1;
		}
		
		@Override
		public String toString() {
			// Renders as config@ts.
			return config + '@' + ts; 
		}
	}
}
