/*
 * Decoder from File to File that accepts every model and hands it to a FileFetcher, ignoring the
 * requested size and options.
 */
package file.loader;

import androidx.annotation.NonNull;

import java.io.File;

import decoder.DecodeOptions;
import decoder.Decoder;

import resource.DecodedResource;

public class FileModelLoader implements Decoder<File, File> {

  @Override
  public DecodedResource<File> decode(
      @NonNull final File model,
      final int width,
      final int height,
      @NonNull final DecodeOptions options) {
    return new FileFetcher(model);
  }

  @Override
  public boolean canDecode(@NonNull final File model, @NonNull final DecodeOptions options) {
    // Every file is accepted, with no check on existence or type.
    return true;
  }
}
