/*
 * Sends each virtual resource index to one of five concrete loaders. map turns the index into a
 * name of the form "prefix:name". The prefix picks the loader kind, and the rest is what that
 * loader gets back when it calls the map*Name methods here, since every loader is created with
 * this object as its index map. Loaders are built on first use through AgentCreator. Parsed names
 * are cached by their full text.
 */
package net.galrinia.commons.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class VirtualAgent
implements ResourceLoader.LoadAgentProtocol,
ResourceAgent.ResourceIndexMap, AssetsAgent.AssetsIndexMap,
FileAgent.FileIndexMap, RspFileAgent.RspIndexMap, Pc1FileAgent.Pc1IndexMap {

	/**
	 * One kind per prefix accepted by getAgentType.
	 */
	private enum AgentType {
		RESOURCE,
		ASSETS,
		FILE,
		RSP,
		PC1;
	}

	public static interface VirtualIndexMap {
		public void abortGame();
		public int getLength();
		public String mapVirtualName(int resIndex);
		public byte[] getByteArray(Context context, int resIndex) throws IOException;
	}

	/**
	 * Each created agent receives this VirtualAgent so it can call back to translate indices into
	 * names.
	 */
	public static interface AgentCreator {
		public ResourceAgent createResourceAgent(VirtualAgent selfTarget);
		public AssetsAgent createAssetsAgent(VirtualAgent selfTarget);
		public FileAgent createFileAgent(VirtualAgent selfTarget);
		public RspFileAgent createRspFileAgent(VirtualAgent selfTarget);
		public Pc1FileAgent createPc1FileAgent(VirtualAgent selfTarget);
	}

	/**
	 * The file, rsp and pc1 creators throw RuntimeException while their root path or table is
	 * unset; this only shows when the first index of that kind is loaded.
	 */
	public static class BasicAgentCreator implements AgentCreator {

		private String rootPath;
		private RspTable rspTable;
		private Pc1Table pc1Table;

		public BasicAgentCreator() {
		}

		/**
		 * After this, creating a file, rsp or pc1 agent throws until new settings are given.
		 */
		public void abortGame() {
			rootPath = null;
			if (rspTable != null) {
				rspTable.abortGame();
				rspTable = null;
			}
			if (pc1Table != null) {
				pc1Table.abortGame();
				pc1Table = null;
			}
		}

		public BasicAgentCreator(String dirPath, RspTable rspTable) {
			this.rootPath = dirPath;
			this.rspTable = rspTable;
		}

		public void setRootPath(String rootPath) {
			this.rootPath = rootPath;
		}

		public void setRspTable(RspTable rspTable) {
			this.rspTable = rspTable;
		}

		public void setPc1Table(Pc1Table pc1Table) {
			this.pc1Table = pc1Table;
		}

		@Override
		public ResourceAgent createResourceAgent(VirtualAgent selfTarget) {
			return new ResourceAgent(selfTarget);
		}

		@Override
		public AssetsAgent createAssetsAgent(VirtualAgent selfTarget) {
			return new AssetsAgent(selfTarget);
		}

		@Override
		public FileAgent createFileAgent(VirtualAgent selfTarget) {
			if (rootPath == null) {
				throw new RuntimeException("rootPath is null");
			}

			return new FileAgent(selfTarget, rootPath);
		}

		@Override
		public RspFileAgent createRspFileAgent(VirtualAgent selfTarget) {
			if (rspTable == null) {
				throw new RuntimeException("rspTable is null");
			}

			return new RspFileAgent(selfTarget, rspTable);
		}

		@Override
		public Pc1FileAgent createPc1FileAgent(VirtualAgent selfTarget) {
			if (pc1Table == null) {
				throw new RuntimeException("pc1Table is null");
			}

			return new Pc1FileAgent(selfTarget, pc1Table);
		}
	}

	/**
	 * Parsed form of a virtual name: the loader kind and the text after the first colon.
	 */
	private static class CacheEntry {

		public CacheEntry(AgentType type, String name) {
			this.type = type;
			this.name = name;
		}

		public void abortGame() {
			name = null;
		}

		public AgentType type;
		public String name;
	}

	private VirtualIndexMap map;
	private AgentCreator agentCreator;

	/**
	 * Keyed by the full virtual name, so indices that map to the same name share one entry.
	 */
	private HashMap<String, CacheEntry> cache;

	private ResourceAgent resource;
	private AssetsAgent assets;
	private FileAgent file;
	private RspFileAgent rsp;
	private Pc1FileAgent pc1;

	public VirtualAgent(VirtualIndexMap map, AgentCreator agentCreator) {
		this.map = map;
		this.agentCreator = agentCreator;
		cache = new HashMap<String, CacheEntry>();
	}

	@Override
	public void abortGame() {
		// Releases the index map, each agent created so far and all cached entries.
		map.abortGame();
		map = null;
		agentCreator = null;

		if (resource != null) {
			resource.abortGame();
		}
		resource = null;

		if (assets != null) {
			assets.abortGame();
		}
		assets = null;

		if (file != null) {
			file.abortGame();
		}
		file = null;

		if (rsp != null) {
			rsp.abortGame();
		}
		rsp = null;

		if (pc1 != null) {
			pc1.abortGame();
		}
		pc1 = null;

		for (CacheEntry e : cache.values()) {
			e.abortGame();
		}
		cache.clear();
		cache = null;
	}

	@Override
	public int getLength() {
		return map.getLength();
	}

	@Override
	public int mapResourceIdentifier(int resIndex, Context context) {
		// The entry name must hold a slash. For "resource:drawable/icon" the type is "drawable"
		// and the name is "icon", looked up in the app's own package.
		String name = getEntry(resIndex).name;
		int index = name.indexOf('/');
		String type = name.substring(0, index);
		String resName = name.substring(index + 1);

		return context.getResources().getIdentifier(resName, type,
				context.getPackageName());
	}

	@Override
	public String mapAssetsName(int assetsIndex, Context context) {
		// The other name callbacks return the text after the colon unchanged.
		return getEntry(assetsIndex).name;
	}

	@Override
	public String mapFileName(int fileIndex, Context context) {
		return getEntry(fileIndex).name;
	}

	@Override
	public String mapRspName(int rspIndex, Context context) {
		return getEntry(rspIndex).name;
	}

	@Override
	public String mapPc1Name(int pc1Index, Context context) {
		return getEntry(pc1Index).name;
	}

	private CacheEntry getEntry(int resIndex) {
		// The name must contain a colon, or substring throws. "assets:bgm/title.ogg" gives ASSETS
		// and "bgm/title.ogg"; later colons stay in the subname.
		String name = map.mapVirtualName(resIndex);

		CacheEntry entry = cache.get(name);
		if (entry == null) {
			int index = name.indexOf(':');
			String tname = name.substring(0, index);
			String subname = name.substring(index + 1);
			// An unknown prefix throws before anything is cached, so the same index fails again on
			// each lookup.
			AgentType type = getAgentType(tname);

			entry = new CacheEntry(type, subname);
			cache.put(name, entry);
		}

		return entry;
	}

	private static AgentType getAgentType(String name) {
		if ("resource".equals(name)) {
			return AgentType.RESOURCE;
		} else if ("assets".equals(name)) {
			return AgentType.ASSETS;
		} else if ("file".equals(name)) {
			return AgentType.FILE;
		} else if ("rsp".equals(name)) {
			return AgentType.RSP;
		} else if ("pc1".equals(name)) {
			return AgentType.PC1;
		}

		throw new RuntimeException("invalid virtual agent type");
	}

	/**
	 * Each agent is created on first use and kept. If the creator throws, the field stays null and
	 * the next call tries again.
	 */
	private ResourceLoader.LoadAgentProtocol getAgent(AgentType type) {
		ResourceLoader.LoadAgentProtocol res = null;

		switch (type) {
		case RESOURCE:
			if (resource == null) {
				resource = agentCreator.createResourceAgent(this);
			}
			res = resource;
			break;
		case ASSETS:
			if (assets == null) {
				assets = agentCreator.createAssetsAgent(this);
			}
			res = assets;
			break;
		case FILE:
			if (file == null) {
				file = agentCreator.createFileAgent(this);
			}
			res = file;
			break;
		case RSP:
			if (rsp == null) {
				rsp = agentCreator.createRspFileAgent(this);
			}
			res = rsp;
			break;
		case PC1:
			if (pc1 == null) {
				pc1 = agentCreator.createPc1FileAgent(this);
			}
			res = pc1;
			break;
		}

		// Also catches a creator that returned null.
		if (res == null) {
			throw new RuntimeException("invalid virtual agent type");
		}

		return res;
	}

	private ResourceLoader.LoadAgentProtocol getAgent(int resIndex) {
		// The entry is resolved here and again when the agent calls back for the name; the second
		// lookup hits the cache.
		AgentType type = getEntry(resIndex).type;
		return getAgent(type);
	}

	@Override
	public String getPath(Context context, int resIndex) {
		// Each loader method passes the same index on to the chosen agent, which calls back into
		// this object to translate it.
		return getAgent(resIndex).getPath(context, resIndex);
	}


	@Override
	public InputStream getStream(Context context, int resIndex)
			throws IOException {
		return getAgent(resIndex).getStream(context, resIndex);
	}

	@Override
	public byte[] getByteArray(Context context, int resIndex) throws IOException {
		return getAgent(resIndex).getByteArray(context, resIndex);
	}

	@Override
	public Bitmap getBitmap(Context context, int resIndex, BitmapFactory.Options opt)
			throws IOException {
		return getAgent(resIndex).getBitmap(context, resIndex, opt);
	}

	/* GL ロードエージェント */

	@Override
	public int loadCbxTexture(Context context, int resIndex,
			ResourceNameFilter nameFilter, int density) throws IOException {
		return getAgent(resIndex).loadCbxTexture(
				context, resIndex, nameFilter, density);
	}

	@Override
	public Bitmap loadPng2Texture(Context context, int resIndex, BitmapFactory.Options opt)
			throws IOException {
		return getAgent(resIndex).loadPng2Texture(context, resIndex, opt);
	}

	/* メディアロードエージェント */

	@Override
	public void loadMediaPlayer(Context context, int resIndex, MediaPlayer mp)
			throws IOException {
		// Media loading forwards like the others; an index named "rsp:…" goes to the rsp agent.
		getAgent(resIndex).loadMediaPlayer(context, resIndex, mp);
	}

	@Override
	public int loadSoundPool(Context context, int resIndex, SoundPool sp)
			throws IOException {
		// The result is whatever the chosen agent's loadSoundPool returns for this index.
		return getAgent(resIndex).loadSoundPool(context, resIndex, sp);
	}
}
