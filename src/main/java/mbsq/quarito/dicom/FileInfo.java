package mbsq.quarito.dicom;

/**
 * The values of one renamed DICOM file that the renaming log files record, one per column.
 */
public record FileInfo(
        String getPatientName,
        String getSeriesNumber,
        String getSeriesDescription,
        String getSeriesInstanceUID,
        String getAcquisitionDate,
        String getAcquisitionTime,
        String getPixelWidth,
        String getPixelHeight,
        String getPixelDepth,
        String getSliceThickness,
        String getTR,
        String getEchoTime,
        String getImageWidth,
        String getImageHeight,
        String get_CT_CTDIvol,
        String get_CTXRayTubeCurrent,
        String get_CT_KVP,
        String get_CT_ExposureTime,
        String get_CT_ExposureModulationType,
        String get_CT_DistanceSourceToDetector,
        String get_CT_DistanceSourceToPatient,
        String get_CT_DataCollectionDiameter,
        String get_CT_ReconstructionTargetCenterPatient,
        String get_CT_FilterType,
        String get_CT_ConvolutionKernel,
        String get_CT_ContrastBolusIngredientConcentration,
        String get_CT_ContrastFlowRate,
        String get_CT_ContrastBolusStartTime,
        String get_CT_ContrastBolusStopTime,
        String get_CT_ContrastBolusTotalDose) {
}
