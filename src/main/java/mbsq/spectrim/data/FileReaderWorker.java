package mbsq.spectrim.data;

/**
 * File types of the data files the program reads.
 */
public class FileReaderWorker {

    public enum filetype { IMAGE, MRS_STD, MRS_SIEMENS, TENSOR, PERFUSION, UNKNOWN }
}
