package rock.paper.scissors.download;

/**
 * The screen the manager reports to; MainActivity is one.
 */
public interface DownloadUi {
}
